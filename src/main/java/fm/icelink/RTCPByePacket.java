/*
 * Builds and reads RTCP goodbye packets. RTCPPacket.parse hands parseBody the source count and the
 * bytes after the header, and RTCPPacket.getBytes writes the header from getCount and the rest
 * from getBody. The body has four bytes per SSRC. When a reason is set, the SSRCs are followed by
 * a length byte, the UTF-8 text, and zero padding up to a multiple of four.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * An RTCP goodbye (RFC 3550 section 6.6): the leaving SSRCs and an optional reason.
 */
public class RTCPByePacket extends RTCPPacket
{
    private long[] _synchronizationSources;
    private String _reasonForLeaving;

    public RTCPByePacket(long[] synchronizationSources)
    {
        // The count given here is 0 because getCount is overridden to return the number of
        // sources, and the body is built by getBody on demand.
        super(0, 203, null);
        _synchronizationSources = synchronizationSources;
    }

    static RTCPByePacket parseBody(int count, byte[] body)
    {
        long[] sources = new long[count];
        for (int i = 0; i < count; i++)
        {
            sources[i] = RTPPacket.readInt(body, 4 * i, 4);
        }
        RTCPByePacket p = new RTCPByePacket(sources);
        if (body.length > 4 * count)
        {
            // The reason's length byte comes straight after the SSRCs. Example: with 2 sources and
            // a 12-byte body, byte 8 holds the length and the text starts at byte 9.
            p._reasonForLeaving = new String(body, 4 * count + 1, body[4 * count] & 0xFF, StandardCharsets.UTF_8);
        }
        return p;
    }

    @Override
    protected int getCount() { return _synchronizationSources.length; }

    @Override
    protected byte[] getBody()
    {
        byte[] reason = _reasonForLeaving == null ? null : _reasonForLeaving.getBytes(StandardCharsets.UTF_8);
        // The length field is a single byte, so the encoded text is cut to 255 bytes.
        if (reason != null && reason.length > 255)
        {
            reason = java.util.Arrays.copyOf(reason, 255);
        }
        int length = 4 * _synchronizationSources.length;
        // Rounds up to whole words. Example: 1 SSRC and a 5-byte reason give (4+1+5+3)/4*4 = 12
        // bytes, of which the last 2 are zero padding.
        byte[] body = new byte[reason == null ? length : (length + 1 + reason.length + 3) / 4 * 4];
        for (int i = 0; i < _synchronizationSources.length; i++)
        {
            RTPPacket.writeInt(body, 4 * i, 4, _synchronizationSources[i]);
        }
        if (reason != null)
        {
            body[length] = (byte)reason.length;
            System.arraycopy(reason, 0, body, length + 1, reason.length);
        }
        return body;
    }

    public long[] getSynchronizationSources() { return _synchronizationSources; }
    /** Null when no reason is given. */
    public String getReasonForLeaving() { return _reasonForLeaving; }
    public void setReasonForLeaving(String value) { _reasonForLeaving = value; }
}
