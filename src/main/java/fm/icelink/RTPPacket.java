/*
 * Parses and serializes RTP packets. parse checks the fixed header, steps over the CSRC list,
 * strips padding by the count in the last byte, then reads an extension if one is flagged,
 * returning null whenever the offsets pass the end. getBytes writes the same layout back from the
 * fields. readInt and writeInt are the big-endian helpers that the RTCP classes also use, and they
 * work through a long so that 32-bit values stay unsigned.
 */
package fm.icelink;

/**
 * An RTP packet (RFC 3550 section 5.1): version 2 header with marker, payload type, sequence
 * number, timestamp, SSRC, CSRCs and an optional header extension, then the payload. Padding is
 * removed when read and not added when written.
 */
public class RTPPacket
{
    private boolean _marker;
    private byte _payloadType;
    /**
     * Parsed packets hold 0 to 65535 here.
     */
    private int _sequenceNumber = -1;
    private long _timestamp;
    private long _synchronizationSource;
    private long[] _contributingSources = new long[0];
    private int _extensionProfile = -1;
    private byte[] _extension;
    private byte[] _payload;

    /** The sequence number stays unset (-1) for the stream to fill in. */
    public RTPPacket(byte[] payload)
    {
        _payload = payload;
    }

    /** Null if the data is not an RTP packet: too short, not version 2, or RTCP (RFC 5761 section 4). */
    public static RTPPacket parse(byte[] data)
    {
        // A second byte of 192 to 223 is an RTCP packet type when RTP and RTCP share a port, so
        // such data is left to RTCPPacket.parse.
        if (data == null || data.length < 12 || (data[0] & 0xC0) != 0x80 || ((data[1] & 0xFF) >= 192 && (data[1] & 0xFF) <= 223))
        {
            return null;
        }
        int csrcCount = data[0] & 0x0F;
        // The extension or payload starts after the 12-byte fixed header plus 4 bytes per CSRC.
        // Example: a CSRC count of 2 gives offset 20.
        int offset = 12 + 4 * csrcCount;
        int end = data.length;
        if ((data[0] & 0x20) != 0)
        {
            // The last byte counts the padding bytes, itself included. Example: a 60-byte packet
            // ending in 4 leaves end at 56.
            end -= data[end - 1] & 0xFF;
        }
        if (offset > end)
        {
            return null;
        }
        RTPPacket p = new RTPPacket(null);
        // The extension header is a 2-byte profile value and a 2-byte length in 32-bit words that
        // excludes the header. If fewer than 4 bytes remain, no extension is read.
        if ((data[0] & 0x10) != 0 && offset + 4 <= end)
        {
            p._extensionProfile = (int)readInt(data, offset, 2);
            p._extension = java.util.Arrays.copyOfRange(data, offset + 4, offset + 4 + 4 * (int)readInt(data, offset + 2, 2));
            offset += 4 + p._extension.length;
        }
        // An extension whose stated length runs past the unpadded end makes the whole packet
        // invalid.
        if (offset > end)
        {
            return null;
        }
        p._marker = (data[1] & 0x80) != 0;
        p._payloadType = (byte)(data[1] & 0x7F);
        p._sequenceNumber = (int)readInt(data, 2, 2);
        p._timestamp = readInt(data, 4, 4);
        p._synchronizationSource = readInt(data, 8, 4);
        p._contributingSources = new long[csrcCount];
        for (int i = 0; i < csrcCount; i++)
        {
            p._contributingSources[i] = readInt(data, 12 + 4 * i, 4);
        }
        // The payload excludes the padding and may be empty.
        p._payload = java.util.Arrays.copyOfRange(data, offset, end);
        return p;
    }

    public byte[] getBytes()
    {
        // The extension takes its 4-byte header plus its data rounded up to whole words. Example:
        // 5 data bytes take 4 + 8 = 12.
        int extensionLength = _extension == null ? 0 : 4 + (_extension.length + 3) / 4 * 4;
        int headerLength = 12 + 4 * _contributingSources.length + extensionLength;
        byte[] data = new byte[headerLength + _payload.length];
        // The low bits carry the CSRC count. The padding bit stays clear because no padding is
        // written.
        data[0] = (byte)(0x80 | (_extension == null ? 0 : 0x10) | _contributingSources.length);
        data[1] = (byte)((_marker ? 0x80 : 0) | (_payloadType & 0x7F));
        // Only the low 16 bits are written, so values wrap modulo 65536.
        writeInt(data, 2, 2, _sequenceNumber);
        writeInt(data, 4, 4, _timestamp);
        writeInt(data, 8, 4, _synchronizationSource);
        for (int i = 0; i < _contributingSources.length; i++)
        {
            writeInt(data, 12 + 4 * i, 4, _contributingSources[i]);
        }
        if (_extension != null)
        {
            int offset = 12 + 4 * _contributingSources.length;
            writeInt(data, offset, 2, _extensionProfile);
            // Counts the 32-bit words after the 4-byte extension header. Example: a 12-byte
            // extension is written as 2.
            writeInt(data, offset + 2, 2, extensionLength / 4 - 1);
            // Any bytes between the end of the data and the rounded length stay zero from the
            // array allocation.
            System.arraycopy(_extension, 0, data, offset + 4, _extension.length);
        }
        System.arraycopy(_payload, 0, data, headerLength, _payload.length);
        return data;
    }

    /**
     * Reads length bytes big-endian into a long. For up to 4 bytes the result is never negative;
     * for example, bytes FF FF give 65535.
     */
    static long readInt(byte[] data, int offset, int length)
    {
        long value = 0;
        for (int i = 0; i < length; i++)
        {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Writes the low length bytes of value big-endian, filling from the last byte backwards.
     * Higher bits are dropped.
     */
    static void writeInt(byte[] data, int offset, int length, long value)
    {
        for (int i = length - 1; i >= 0; i--, value >>= 8)
        {
            data[offset + i] = (byte)value;
        }
    }

    public boolean getMarker() { return _marker; }
    public void setMarker(boolean value) { _marker = value; }
    public byte getPayloadType() { return _payloadType; }
    public void setPayloadType(byte value) { _payloadType = value; }
    public int getSequenceNumber() { return _sequenceNumber; }
    public void setSequenceNumber(int value) { _sequenceNumber = value; }
    public long getTimestamp() { return _timestamp; }
    public void setTimestamp(long value) { _timestamp = value; }
    public long getSynchronizationSource() { return _synchronizationSource; }
    public void setSynchronizationSource(long value) { _synchronizationSource = value; }
    public long[] getContributingSources() { return _contributingSources; }
    public void setContributingSources(long[] value) { _contributingSources = value; }
    /** The 16-bit profile-defined value of the header extension, or -1 without one. */
    public int getExtensionProfile() { return _extensionProfile; }
    /** The header extension data, padded to 32 bits when written, or null for none. */
    public byte[] getExtension() { return _extension; }
    /**
     * The data need not be a multiple of four bytes long, because getBytes pads it with zeros.
     */
    public void setExtension(int profile, byte[] data) { _extensionProfile = profile; _extension = data; }
    public byte[] getPayload() { return _payload; }
}
