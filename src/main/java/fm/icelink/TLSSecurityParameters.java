package fm.icelink;

/**
 * The security parameters of RFC 4346, 6.1 this implementation needs: which end this is (0 server,
 * 1 client), both randoms and the master secret.
 */
class TLSSecurityParameters
{
    private int _entity;
    public int getEntity()
    {
        return _entity;
    }
    public void setEntity(int value)
    {
        _entity = value;
    }

    /**
     * 32 bytes each. The master secret seed uses client then server; the key block uses server
     * then client.
     */
    private byte[] _clientRandom;
    public byte[] getClientRandom()
    {
        return _clientRandom;
    }
    public void setClientRandom(byte[] value)
    {
        _clientRandom = value;
    }

    private byte[] _serverRandom;
    public byte[] getServerRandom()
    {
        return _serverRandom;
    }
    public void setServerRandom(byte[] value)
    {
        _serverRandom = value;
    }

    /**
     * 48 bytes, from calculateMasterSecret.
     */
    private byte[] _masterSecret;
    public byte[] getMasterSecret()
    {
        return _masterSecret;
    }
    public void setMasterSecret(byte[] value)
    {
        _masterSecret = value;
    }
}
