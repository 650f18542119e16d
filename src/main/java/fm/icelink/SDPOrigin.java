/*
 * Holds the origin fields and writes them as "o=" text. The network type, address type and address
 * are delegated to SDPConnectionData.
 */
package fm.icelink;

/**
 * "o=username sess-id sess-version IN IP4|IP6 address" (RFC 4566 section 5.2). A new origin gets
 * username "-", a random session id and version 0.
 */
public class SDPOrigin
{
    private String _username = "-";
    /**
     * The unsigned shift clears the two top bits, giving a nonnegative value below 2^62, so the id
     * never has a minus sign.
     */
    private String _sessionId = Long.toString(new java.security.SecureRandom().nextLong() >>> 2);
    private String _sessionVersion = "0";
    private SDPConnectionData _address;

    public SDPOrigin(String unicastAddress)
    {
        _address = new SDPConnectionData(unicastAddress);
    }

    static SDPOrigin parse(String value) throws Exception
    {
        // Limit 4 leaves "IN IP4 address" in p[3] for SDPConnectionData.parse, whose result
        // replaces the address passed to the constructor.
        String[] p = value.trim().split(" +", 4);
        if (p.length != 4)
        {
            throw new Exception("Invalid origin: " + value);
        }
        SDPOrigin o = new SDPOrigin("0.0.0.0");
        o._username = p[0];
        o._sessionId = p[1];
        o._sessionVersion = p[2];
        o._address = SDPConnectionData.parse(p[3]);
        return o;
    }

    @Override
    public String toString()
    {
        return "o=" + _username + " " + _sessionId + " " + _sessionVersion + " " + _address.getValue();
    }
}
