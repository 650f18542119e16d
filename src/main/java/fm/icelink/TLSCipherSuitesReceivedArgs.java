package fm.icelink;

/**
 * Carries the cipher suites the client offered.
 */
class TLSCipherSuitesReceivedArgs
{
    /**
     * Holds TLSCipherSuite codes; TLSProtocol.arrayContains treats null as containing nothing.
     */
    private int[] _cipherSuites;
    public int[] getCipherSuites()
    {
        return _cipherSuites;
    }
    public void setCipherSuites(int[] value)
    {
        _cipherSuites = value;
    }
}
