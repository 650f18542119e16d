package fm.icelink;

/**
 * "a=rtcp-mux": RTP and RTCP share one port (RFC 5761).
 */
public class SDPRtcpMuxAttribute extends SDPAttribute
{
    public SDPRtcpMuxAttribute()
    {
        // Flag attribute: the null value makes toString write no colon.
        super("rtcp-mux", null);
    }
}
