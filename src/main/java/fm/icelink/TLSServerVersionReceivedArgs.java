/*
 * Mutable holder for one TLSProtocolVersion, null until setServerVersion stores one; the getter
 * returns that same reference.
 */
package fm.icelink;

class TLSServerVersionReceivedArgs
{
    private TLSProtocolVersion _serverVersion;
    public TLSProtocolVersion getServerVersion()
    {
        return _serverVersion;
    }
    public void setServerVersion(TLSProtocolVersion value)
    {
        _serverVersion = value;
    }
}
