package fm.icelink;

/**
 * Base of the key exchanges: the client makes and sends the premaster secret, the server recovers it.
 */
abstract class TLSKeyExchange
{
    private TLSContext _context;
    public TLSContext getContext()
    {
        return _context;
    }

    protected TLSKeyExchange(TLSContext context)
    {
        _context = context;
    }

    /**
     * The client calls processServerCertificate, then generateClientKeyExchange. The server calls
     * processServerCredentials, then processClientKeyExchange. Both then call
     * generatePremasterSecret.
     */
    public abstract void processServerCertificate(TLSCertificate serverCertificate) throws Exception;
    public abstract void processServerCredentials(TLSCredentials serverCredentials) throws Exception;
    public abstract byte[] generateClientKeyExchange() throws Exception;
    public abstract void processClientKeyExchange(byte[] body) throws Exception;
    public abstract byte[] generatePremasterSecret();
}
