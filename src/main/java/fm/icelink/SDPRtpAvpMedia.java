package fm.icelink;

/**
 * "m=type port proto fmt..." of an RTP profile (RFC 4566 section 5.14, RFC 3264). A port of 0
 * marks a rejected or disabled stream. Formats that are not numbers are kept as read.
 */
public class SDPRtpAvpMedia
{
    private String _mediaType;
    private int _transportPort;
    private String _transportProtocol;
    private String _formats = "";

    public static String getRTPAVPFTransportProtocol() { return "RTP/AVPF"; }
    public static String getRTPSAVPFTransportProtocol() { return "RTP/SAVPF"; }

    public SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, int[] payloadTypes)
    {
        _mediaType = mediaType;
        _transportPort = transportPort;
        _transportProtocol = transportProtocol;
        for (int payloadType : payloadTypes)
        {
            // Each format gets a leading space, e.g. {111, 0} gives " 111 0", so toString appends
            // it directly.
            _formats += " " + payloadType;
        }
    }

    static SDPRtpAvpMedia parse(String value) throws Exception
    {
        String[] p = value.trim().split(" +", 4);
        if (p.length < 3)
        {
            throw new Exception("Invalid media: " + value);
        }
        // A "port/count" form keeps only the port.
        SDPRtpAvpMedia m = new SDPRtpAvpMedia(p[0], Integer.parseInt(p[1].split("/")[0]), p[2], new int[0]);
        // Limit 4 keeps all formats, numeric or not, in p[3] as written.
        m._formats = p.length > 3 ? " " + p[3] : "";
        return m;
    }

    public String getMediaType() { return _mediaType; }
    public int getTransportPort() { return _transportPort; }

    @Override
    public String toString()
    {
        return "m=" + _mediaType + " " + _transportPort + " " + _transportProtocol + _formats;
    }
}
