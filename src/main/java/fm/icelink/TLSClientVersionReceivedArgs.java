package fm.icelink;

/**
 * Carries the protocol version the client offered.
 */
class TLSClientVersionReceivedArgs
{
    /**
     * The version from the client's hello, kept apart from the negotiated one.
     */
    private TLSProtocolVersion _clientVersion;
    public TLSProtocolVersion getClientVersion()
    {
        return _clientVersion;
    }
    public void setClientVersion(TLSProtocolVersion value)
    {
        _clientVersion = value;
    }
}
