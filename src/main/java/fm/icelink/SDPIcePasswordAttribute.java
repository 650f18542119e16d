package fm.icelink;

/**
 * "a=ice-pwd": the ICE password (RFC 5245 section 15.4), at least 128 bits of randomness.
 */
public class SDPIcePasswordAttribute extends SDPAttribute
{
    public SDPIcePasswordAttribute(String password)
    {
        super("ice-pwd", password);
    }

    public String getPassword()
    {
        return getValue();
    }

    /** Twenty-four random ice-chars, drawn independently of the username fragment. */
    public static String generatePassword(String ufrag)
    {
        // 18 random bytes give 144 bits, above the 128-bit minimum, and encode without '='
        // padding.
        return java.util.Base64.getEncoder().encodeToString(Crypto.secureRandom(18));
    }
}
