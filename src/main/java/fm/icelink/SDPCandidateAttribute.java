/*
 * Reads and writes one ICE candidate line. parseValue splits the value on runs of spaces, takes
 * the eight fixed fields by position, then the optional raddr and rport, and keeps every remaining
 * token as extension text. getValue joins the fields back in the same order, so a parsed candidate
 * is written with the same tokens. The super constructor gets a null value because getValue
 * rebuilds the text from the fields on each call.
 */
package fm.icelink;

/**
 * "a=candidate:foundation component transport priority address port typ type [raddr a rport p]
 * *(name value)" (RFC 5245 section 15.1). Extensions are kept as read.
 */
public class SDPCandidateAttribute extends SDPAttribute
{
    private String _foundation;
    private int _componentId;
    private String _protocol;
    private long _priority;
    private String _connectionAddress;
    private int _port;
    private String _candidateType;
    private String _relatedAddress;
    private int _relatedPort;
    /**
     * Starts empty and holds each extra token with a leading space, so getValue can append it
     * directly after the type or related part.
     */
    private String _extensions = "";

    /** A null related address leaves out raddr and rport (host candidates). */
    public SDPCandidateAttribute(String foundation, int componentId, String protocol, long priority, String connectionAddress, int port, String candidateType, String relatedAddress, int relatedPort)
    {
        super("candidate", null);
        _foundation = foundation;
        _componentId = componentId;
        _protocol = protocol;
        _priority = priority;
        _connectionAddress = connectionAddress;
        _port = port;
        _candidateType = candidateType;
        _relatedAddress = relatedAddress;
        _relatedPort = relatedPort;
    }

    static SDPCandidateAttribute parseValue(String value) throws Exception
    {
        String[] p = value.trim().split(" +");
        // Eight tokens are the least a valid line has: indices 0 to 5 are foundation through port,
        // index 6 must be the literal typ, and index 7 is the type.
        if (p.length < 8 || !p[6].equals("typ"))
        {
            throw new Exception("Invalid candidate attribute: " + value);
        }
        SDPCandidateAttribute a = new SDPCandidateAttribute(p[0], Integer.parseInt(p[1]), p[2], Long.parseLong(p[3]), p[4], Integer.parseInt(p[5]), p[7], null, 0);
        // For "1 1 udp 2130706431 A 54400 typ srflx raddr R rport 5000 generation 0", scanning
        // starts at index 8: raddr takes tokens 8 and 9, rport takes 10 and 11, and " generation
        // 0" becomes the extension text.
        int i = 8;
        // raddr is recognised only directly after the type, and rport only at the position after
        // that; each also needs a following token.
        if (i + 1 < p.length && p[i].equals("raddr"))
        {
            a._relatedAddress = p[i + 1];
            i += 2;
        }
        if (i + 1 < p.length && p[i].equals("rport"))
        {
            a._relatedPort = Integer.parseInt(p[i + 1]);
            i += 2;
        }
        for (; i < p.length; i++)
        {
            a._extensions += " " + p[i];
        }
        return a;
    }

    @Override
    protected String getValue()
    {
        // The related address and port are written only when an address is set, and the extensions
        // come last, exactly as stored.
        return _foundation + " " + _componentId + " " + _protocol + " " + _priority + " " + _connectionAddress + " " + _port + " typ " + _candidateType
            + (_relatedAddress == null ? "" : " raddr " + _relatedAddress + " rport " + _relatedPort) + _extensions;
    }

    public String getFoundation() { return _foundation; }
    public int getComponentId() { return _componentId; }
    public String getProtocol() { return _protocol; }
    public long getPriority() { return _priority; }
    public String getConnectionAddress() { return _connectionAddress; }
    public int getPort() { return _port; }
    /** One of the SDPCandidateType values. */
    public String getCandidateType() { return _candidateType; }
    /** Null for host candidates. */
    public String getRelatedAddress() { return _relatedAddress; }
    public int getRelatedPort() { return _relatedPort; }
}
