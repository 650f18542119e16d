package fm.icelink;

/**
 * Base of the record MACs: keyed with a MAC write secret from the key block.
 */
abstract class TLSMac
{
    private TLSContext _context;
    public TLSContext getContext()
    {
        return _context;
    }

    /**
     * Set after construction from the key block; calculate needs it, and getSize gives the output
     * length.
     */
    private byte[] _secret;
    public byte[] getSecret()
    {
        return _secret;
    }
    public void setSecret(byte[] value)
    {
        _secret = value;
    }

    protected TLSMac(TLSContext context)
    {
        _context = context;
    }

    public abstract byte[] calculate(byte[] data);
    public abstract int getSize();
}
