package fm.icelink;

/**
 * One end's state of a connection: security parameters, local certificate and the negotiated
 * versions, and the keying material exporter of RFC 5705.
 */
class TLSContext
{
    private TLSSecurityParameters _securityParameters;
    public TLSSecurityParameters getSecurityParameters()
    {
        return _securityParameters;
    }

    private Certificate _certificate;
    public Certificate getCertificate()
    {
        return _certificate;
    }

    /**
     * The version offered in the hello. The RSA premaster secret's first two bytes must match it,
     * not the server version.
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

    /**
     * Record MACs in both directions put this version into their header.
     */
    private TLSProtocolVersion _serverVersion;
    public TLSProtocolVersion getServerVersion()
    {
        return _serverVersion;
    }
    public void setServerVersion(TLSProtocolVersion value)
    {
        _serverVersion = value;
    }

    public boolean isServer()
    {
        return false;
    }

    public TLSContext(TLSSecurityParameters securityParameters, Certificate certificate)
    {
        _securityParameters = securityParameters;
        _certificate = certificate;
    }

    public byte[] exportKeyingMaterial(String asciiLabel, int length)
    {
        // RFC 5705, 4 without a context value: PRF(master_secret, label, client_random + server_random).
        TLSSecurityParameters sp = getSecurityParameters();
        // The label must be ASCII, since prf encodes it that way. Example: length 60 yields 60
        // bytes.
        return TLSProtocol.prf(sp.getMasterSecret(), asciiLabel, TLSProtocol.concat(sp.getClientRandom(), sp.getServerRandom()), length);
    }
}
