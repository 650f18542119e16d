/*
 * Protects and unprotects record payloads: the write MAC and key seal outgoing records, and the
 * read MAC and key open incoming ones. encodePlaintext MACs, pads and encrypts under a new random
 * IV that it places in front. decodeCiphertext splits off that IV, decrypts, checks padding and
 * MAC, and returns the payload. Both use calculateMac, whose header takes the server version from
 * the shared TLSContext.
 */
package fm.icelink;

/**
 * Block cipher protection of records (RFC 4346, 6.2.3.2): MAC over sequence number, header and
 * data, padding, and AES-CBC with a fresh explicit IV before each record. For DTLS the sequence
 * number is the epoch in the top 16 bits over the 48-bit record number (RFC 4347, 4.1.2.1).
 */
class TLSCipher
{
    private TLSContext _context;
    private TLSMac _writeMac;
    private byte[] _writeKey;
    private TLSMac _readMac;
    private byte[] _readKey;

    public TLSCipher(TLSContext context, TLSMac writeMac, byte[] writeKey, TLSMac readMac, byte[] readKey)
    {
        _context = context;
        _writeMac = writeMac;
        _writeKey = writeKey;
        _readMac = readMac;
        _readKey = readKey;
    }

    public byte[] encodePlaintext(long seqNo, int type, byte[] plaintext, int offset, int len) throws Exception
    {
        byte[] mac = calculateMac(_writeMac, seqNo, type, plaintext, offset, len);
        // 1 to 16 padding bytes, each holding the padding length less one.
        int padding = 16 - (len + mac.length) % 16;
        // Example: 100 data bytes and a 20-byte MAC make 120, so padding is 8, the block is 128
        // bytes with each pad byte 7, and the output is 144 bytes with the IV.
        byte[] block = new byte[len + mac.length + padding];
        System.arraycopy(plaintext, offset, block, 0, len);
        System.arraycopy(mac, 0, block, len, mac.length);
        java.util.Arrays.fill(block, len + mac.length, block.length, (byte)(padding - 1));
        byte[] iv = Crypto.secureRandom(16);
        byte[] output = java.util.Arrays.copyOf(iv, 16 + block.length);
        aes(true, _writeKey, iv, block, 0, output, 16, block.length);
        return output;
    }

    public byte[] decodeCiphertext(long seqNo, int type, byte[] ciphertext, int offset, int len) throws Exception
    {
        int macSize = _readMac.getSize();
        // The record must be whole AES blocks holding the IV plus at least a MAC and one padding
        // byte; with a 20-byte MAC that is 37 bytes, which the block check raises to 48.
        if (len % 16 != 0 || len < 16 + macSize + 1)
        {
            throw new TLSFatalAlert(TLSAlertDescription.BadRecordMac);
        }
        byte[] block = new byte[len - 16];
        aes(false, _readKey, java.util.Arrays.copyOfRange(ciphertext, offset, offset + 16), ciphertext, offset + 16, block, 0, block.length);
        byte padByte = block[block.length - 1];
        // The last byte gives the padding length less one; a value too large for the block makes
        // dataLength negative and fails at once.
        int dataLength = block.length - (padByte & 0xFF) - 1 - macSize;
        boolean valid = dataLength >= 0;
        for (int i = dataLength + macSize; valid && i < block.length; i++)
        {
            valid = block[i] == padByte;
        }
        // Bad padding and a bad MAC raise the same BadRecordMac alert.
        if (!valid || !java.security.MessageDigest.isEqual(calculateMac(_readMac, seqNo, type, block, 0, dataLength), java.util.Arrays.copyOfRange(block, dataLength, dataLength + macSize)))
        {
            throw new TLSFatalAlert(TLSAlertDescription.BadRecordMac);
        }
        return java.util.Arrays.copyOf(block, dataLength);
    }

    private byte[] calculateMac(TLSMac mac, long seqNo, int type, byte[] data, int offset, int len)
    {
        TLSProtocolVersion version = _context.getServerVersion();
        // The 13 header bytes are the 8-byte sequence number, the content type, the version's
        // major and minor bytes, and the 16-bit payload length.
        byte[] input = new byte[13 + len];
        for (int i = 0; i < 8; i++)
        {
            input[i] = (byte)(seqNo >>> (56 - 8 * i));
        }
        input[8] = (byte)type;
        input[9] = (byte)version.getMajorVersion();
        input[10] = (byte)version.getMinorVersion();
        input[11] = (byte)(len >> 8);
        input[12] = (byte)len;
        System.arraycopy(data, offset, input, 13, len);
        return mac.calculate(input);
    }

    private static void aes(boolean encrypt, byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception
    {
        // A 16-byte key selects AES-128; any other length selects AES-256.
        if (key.length == 16)
        {
            if (encrypt) Crypto.encryptAes128Cbc(key, iv, input, inputOffset, output, outputOffset, length);
            else Crypto.decryptAes128Cbc(key, iv, input, inputOffset, output, outputOffset, length);
        }
        else if (encrypt) Crypto.encryptAes256Cbc(key, iv, input, inputOffset, output, outputOffset, length);
        else Crypto.decryptAes256Cbc(key, iv, input, inputOffset, output, outputOffset, length);
    }
}
