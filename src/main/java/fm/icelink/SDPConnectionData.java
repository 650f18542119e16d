/*
 * Holds a connection line's three fields and writes them as "c=" text. getValue gives the bare
 * value that SDPOrigin and SDPRtcpAttribute embed in their own lines. parse needs exactly three
 * tokens and keeps the types as written.
 */
package fm.icelink;

/**
 * "c=IN IP4|IP6 address" (RFC 4566 section 5.7). The address type follows the address unless
 * read from text.
 */
public class SDPConnectionData
{
    private String _networkType = "IN";
    private String _addressType;
    private String _connectionAddress;

    public SDPConnectionData(String connectionAddress)
    {
        _connectionAddress = connectionAddress;
        // Any colon marks IPv6, so "::1" gives IP6 and a dotted address gives IP4.
        _addressType = connectionAddress.indexOf(':') >= 0 ? "IP6" : "IP4";
    }

    static SDPConnectionData parse(String value) throws Exception
    {
        String[] p = value.trim().split(" +");
        if (p.length != 3)
        {
            throw new Exception("Invalid connection data: " + value);
        }
        SDPConnectionData c = new SDPConnectionData(p[2]);
        c._networkType = p[0];
        c._addressType = p[1];
        return c;
    }

    String getValue()
    {
        return _networkType + " " + _addressType + " " + _connectionAddress;
    }

    @Override
    public String toString()
    {
        return "c=" + getValue();
    }
}
