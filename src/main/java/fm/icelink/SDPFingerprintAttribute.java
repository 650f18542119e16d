package fm.icelink;

/**
 * "a=fingerprint:hash-function fingerprint" (RFC 4572 section 5). A fingerprint given as bare hex
 * is written as colon-separated upper-case pairs; one read from text is written as read.
 */
public class SDPFingerprintAttribute extends SDPAttribute
{
    private String _hashFunction;
    private String _fingerprint;

    public SDPFingerprintAttribute(String hashFunction, String fingerprint)
    {
        super("fingerprint", null);
        _hashFunction = hashFunction;
        _fingerprint = fingerprint;
    }

    static SDPFingerprintAttribute parseValue(String value) throws Exception
    {
        String[] p = value.trim().split(" +");
        // Exactly two tokens; the fingerprint itself holds no spaces.
        if (p.length != 2)
        {
            throw new Exception("Invalid fingerprint attribute: " + value);
        }
        return new SDPFingerprintAttribute(p[0], p[1]);
    }

    @Override
    protected String getValue()
    {
        String f = _fingerprint;
        // Text already holding colons is written as is.
        if (f.indexOf(':') < 0)
        {
            // A colon follows every pair except the last, e.g. "ab12cd" becomes "AB:12:CD".
            f = f.toUpperCase().replaceAll("(..)(?!$)", "$1:");
        }
        return _hashFunction + " " + f;
    }

    public String getHashFunction() { return _hashFunction; }
    public String getFingerprint() { return _fingerprint; }
}
