/*
 * Holds the RTCP port and an optional connection address, written as "port" or "port IN IP4
 * address".
 */
package fm.icelink;

/**
 * "a=rtcp:port [IN IP4|IP6 address]": where RTCP is received (RFC 3605).
 */
public class SDPRtcpAttribute extends SDPAttribute
{
    private int _port;
    private SDPConnectionData _connectionData;

    /** A null address leaves out the address part. */
    public SDPRtcpAttribute(int port, String address)
    {
        super("rtcp", null);
        _port = port;
        _connectionData = address == null ? null : new SDPConnectionData(address);
    }

    static SDPRtcpAttribute parseValue(String value) throws Exception
    {
        // For "53001 IN IP4 A", limit 2 gives port 53001 and passes "IN IP4 A" to the connection
        // data; a bare port leaves the connection data null.
        String[] p = value.trim().split(" +", 2);
        SDPRtcpAttribute a = new SDPRtcpAttribute(Integer.parseInt(p[0]), null);
        a._connectionData = p.length > 1 ? SDPConnectionData.parse(p[1]) : null;
        return a;
    }

    @Override
    protected String getValue()
    {
        return _port + (_connectionData == null ? "" : " " + _connectionData.getValue());
    }
}
