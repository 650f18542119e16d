package fm.icelink;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * SRTP and SRTCP protection of one stream (RFC 3711): session keys derived from each side's master
 * key and salt, AES-128 counter mode or the NULL cipher, and an HMAC-SHA1 tag of 80 or 32 bits
 * (80 bits for SRTCP, RFC 4568 section 6.2). The Null mode passes packets through untouched.
 */
public class Encryptor
{
    private EncryptionMode _encryptionMode;
    private boolean _aes;
    private int _rtpTagLength;
    private byte[][] _encryptKeys;
    private byte[][] _decryptKeys;
    // Rollover counters and highest sequence numbers (RFC 3711 section 3.3.1).
    private long[] _sendState = new long[] { 0, -1 };
    /**
     * Index 1 is -1 until the first sequence number is seen, which tells estimateRoc there is
     * nothing to compare against.
     */
    private long[] _receiveState = new long[] { 0, -1 };
    /**
     * A 31-bit counter that wraps back to 0 after 0x7FFFFFFF.
     */
    private long _sendRtcpIndex = 0;

    /** Keys and salts are the masters of this side (encrypt) and of the peer (decrypt). */
    public Encryptor(EncryptionMode encryptionMode, byte[] encryptKey, byte[] encryptSalt, byte[] decryptKey, byte[] decryptSalt) throws Exception
    {
        _encryptionMode = encryptionMode;
        // In Null mode no keys are derived, and every method passes packets through before it
        // would touch them.
        if (encryptionMode != EncryptionMode.Null)
        {
            _aes = encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.Aes128Weak;
            // The tag is 10 bytes for Default and NullStrong and 4 bytes for the weak modes; SRTCP
            // always uses 10.
            _rtpTagLength = encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong ? 10 : 4;
            _encryptKeys = deriveKeys(encryptKey, encryptSalt);
            _decryptKeys = deriveKeys(decryptKey, decryptSalt);
        }
    }

    public EncryptionMode getEncryptionMode()
    {
        return _encryptionMode;
    }

    // Labels 0 to 5 (RFC 3711 section 4.3.1, key derivation rate 0): RTP cipher key, auth key and
    // salt, then the same for RTCP.
    static byte[][] deriveKeys(byte[] masterKey, byte[] masterSalt) throws Exception
    {
        // The cipher key takes 16 bytes, the auth key 20 and the salt 14, once for RTP and once
        // for RTCP.
        int[] lengths = new int[] { 16, 20, 14, 16, 20, 14 };
        byte[][] keys = new byte[6][];
        for (int label = 0; label < 6; label++)
        {
            // The 14-byte salt is padded with two zero bytes, which is the shift by 2^16. The
            // label lands in byte 7, so label 2 flips that byte by 0x02.
            byte[] iv = Arrays.copyOf(masterSalt, 16);
            iv[7] ^= (byte)label;
            keys[label] = keystream(masterKey, iv, lengths[label]);
        }
        return keys;
    }

    static byte[] keystream(byte[] key, byte[] iv, int length) throws Exception
    {
        // Crypto gives an empty array when AES fails; an empty payload needs no keystream.
        byte[] keystream = Crypto.generateAESKeystream(key, length, iv);
        if (keystream.length != length)
        {
            throw new Exception("Could not generate AES keystream.");
        }
        return keystream;
    }

    // AES-CM (RFC 3711 section 4.1.1): IV = (salt * 2^16) XOR (SSRC * 2^64) XOR (index * 2^16).
    private static void crypt(byte[] data, int offset, int end, byte[] key, byte[] salt, long ssrc, long index) throws Exception
    {
        byte[] iv = Arrays.copyOf(salt, 16);
        // The SSRC goes into bytes 4 to 7 and the 48-bit index into bytes 8 to 13. Bytes 14 and 15
        // stay zero as the block counter.
        for (int i = 0; i < 4; i++) { iv[7 - i] ^= (byte)(ssrc >> (8 * i)); }
        for (int i = 0; i < 6; i++) { iv[13 - i] ^= (byte)(index >> (8 * i)); }
        byte[] keystream = keystream(key, iv, end - offset);
        for (int i = offset; i < end; i++) { data[i] ^= keystream[i - offset]; }
    }

    private static byte[] tag(byte[] authKey, byte[] data, int length, long trailer, int tagLength)
    {
        // The 4-byte trailer is appended to a copy, so the caller's array is left as it was. For
        // RTP the trailer is the ROC, and for RTCP it is the E flag with the index.
        byte[] buffer = Arrays.copyOf(data, length + 4);
        RTPPacket.writeInt(buffer, length, 4, trailer);
        return Arrays.copyOf(Crypto.getHmacSha1(authKey, buffer), tagLength);
    }

    // Estimates the rollover counter of a sequence number against the highest one seen (RFC 3711
    // appendix A).
    private static long estimateRoc(long[] state, int sequenceNumber)
    {
        long roc = state[0], highest = state[1];
        // Before any packet, the stored ROC is used as it is.
        if (highest < 0) { return roc; }
        // Example: with highest 10 and ROC 1, sequence 65530 is a late packet from ROC 0.
        if (highest < 32768) { return sequenceNumber - highest > 32768 ? roc - 1 : roc; }
        // Example: with highest 65530 and ROC 0, sequence 5 has wrapped to ROC 1.
        return highest - 32768 > sequenceNumber ? roc + 1 : roc;
    }

    private static void updateRoc(long[] state, int sequenceNumber, long roc)
    {
        // The state only moves forward, so late or reordered packets never lower the ROC or the
        // highest sequence number.
        if (state[1] < 0 || roc > state[0] || (roc == state[0] && sequenceNumber > state[1]))
        {
            state[0] = roc;
            state[1] = sequenceNumber;
        }
    }

    // Version 2, and a second byte in 192 to 223 for RTCP only (RFC 5761 section 4).
    private static boolean isPacket(byte[] data, int minLength, boolean rtcp)
    {
        return data != null && data.length >= minLength && (data[0] & 0xC0) == 0x80 && ((data[1] & 0xFF) >= 192 && (data[1] & 0xFF) <= 223) == rtcp;
    }

    public synchronized byte[] encryptRTP(RTPPacket packet) throws Exception
    {
        byte[] data = packet.getBytes();
        if (_encryptionMode == EncryptionMode.Null)
        {
            return data;
        }
        int sequenceNumber = packet.getSequenceNumber() & 0xFFFF;
        long roc = estimateRoc(_sendState, sequenceNumber);
        // The state is updated before encrypting, so this packet's own wrap sets the ROC it is
        // sent with.
        updateRoc(_sendState, sequenceNumber, roc);
        if (_aes)
        {
            // Only the payload is encrypted; the header and any extension stay clear. The index is
            // ROC then sequence, so ROC 1 with sequence 5 gives 0x10005.
            crypt(data, data.length - packet.getPayload().length, data.length, _encryptKeys[0], _encryptKeys[2], packet.getSynchronizationSource(), (roc << 16) | sequenceNumber);
        }
        byte[] tag = tag(_encryptKeys[1], data, data.length, roc, _rtpTagLength);
        byte[] result = Arrays.copyOf(data, data.length + tag.length);
        System.arraycopy(tag, 0, result, data.length, tag.length);
        return result;
    }

    /** Null if the data is not RTP; an exception if its tag does not check. */
    public synchronized RTPPacket decryptRTP(byte[] data) throws Exception
    {
        // Null data fails isPacket and comes back as null.
        if (_encryptionMode == EncryptionMode.Null || !isPacket(data, 12 + _rtpTagLength, false))
        {
            return _encryptionMode == EncryptionMode.Null ? RTPPacket.parse(data) : null;
        }
        int length = data.length - _rtpTagLength;
        // The header length adds 4 bytes per CSRC. If the X bit is set, the 4-byte extension
        // header and its length in 32-bit words are added too. Example: CC 2 and an extension
        // length of 3 give 12 + 8 + 4 + 12 = 36.
        int headerLength = 12 + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0 && headerLength + 4 <= length)
        {
            headerLength += 4 + 4 * (int)RTPPacket.readInt(data, headerLength + 2, 2);
        }
        if (headerLength > length)
        {
            throw new Exception("SRTP packet is too short.");
        }
        int sequenceNumber = (int)RTPPacket.readInt(data, 2, 2);
        long roc = estimateRoc(_receiveState, sequenceNumber);
        // The tag is checked before decrypting and before the ROC state moves, so a packet that
        // fails leaves the receive state untouched.
        if (!MessageDigest.isEqual(tag(_decryptKeys[1], data, length, roc, _rtpTagLength), Arrays.copyOfRange(data, length, data.length)))
        {
            throw new Exception("SRTP packet failed authentication.");
        }
        byte[] plain = Arrays.copyOf(data, length);
        if (_aes)
        {
            crypt(plain, headerLength, length, _decryptKeys[0], _decryptKeys[2], RTPPacket.readInt(data, 8, 4), (roc << 16) | sequenceNumber);
        }
        updateRoc(_receiveState, sequenceNumber, roc);
        return RTPPacket.parse(plain);
    }

    public synchronized byte[] encryptRTCP(RTCPPacket[] packets) throws Exception
    {
        byte[] data = RTCPPacket.getBytes(packets);
        if (_encryptionMode == EncryptionMode.Null)
        {
            return data;
        }
        long index = _sendRtcpIndex;
        // The index is taken before the increment, so the first packet sends 0.
        _sendRtcpIndex = (_sendRtcpIndex + 1) & 0x7FFFFFFFL;
        if (_aes)
        {
            // The first 8 bytes are left clear, because they hold the first header and the sender
            // SSRC the IV is built from.
            crypt(data, 8, data.length, _encryptKeys[3], _encryptKeys[5], RTPPacket.readInt(data, 4, 4), index);
        }
        // The E flag and SRTCP index follow the packet and are covered by the tag.
        long trailer = (_aes ? 0x80000000L : 0) | index;
        byte[] tag = tag(_encryptKeys[4], data, data.length, trailer, 10);
        // The result is the packet, then a 4-byte trailer, then a 10-byte tag, which makes the 14
        // bytes.
        byte[] result = Arrays.copyOf(data, data.length + 14);
        RTPPacket.writeInt(result, data.length, 4, trailer);
        System.arraycopy(tag, 0, result, data.length + 4, 10);
        return result;
    }

    /** Null if the data is not RTCP, empty if it cannot be parsed; an exception if its tag does not check. */
    public synchronized RTCPPacket[] decryptRTCP(byte[] data) throws Exception
    {
        if (_encryptionMode == EncryptionMode.Null || !isPacket(data, 4, true))
        {
            return _encryptionMode == EncryptionMode.Null ? RTCPPacket.parse(data) : null;
        }
        int length = data.length - 14;
        // Too short to hold a header and an SSRC once the trailer and tag are removed.
        if (length < 8)
        {
            return new RTCPPacket[0];
        }
        long trailer = RTPPacket.readInt(data, length, 4);
        if (!MessageDigest.isEqual(tag(_decryptKeys[4], data, length, trailer, 10), Arrays.copyOfRange(data, length + 4, data.length)))
        {
            throw new Exception("SRTCP packet failed authentication.");
        }
        byte[] plain = Arrays.copyOf(data, length);
        // The peer's E flag decides whether to decrypt. The tag covers that flag, so it cannot be
        // flipped without failing the check.
        if ((trailer & 0x80000000L) != 0)
        {
            crypt(plain, 8, length, _decryptKeys[3], _decryptKeys[5], RTPPacket.readInt(data, 4, 4), trailer & 0x7FFFFFFFL);
        }
        return RTCPPacket.parse(plain);
    }
}
