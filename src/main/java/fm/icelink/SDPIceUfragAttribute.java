package fm.icelink;

/**
 * "a=ice-ufrag": the ICE username fragment (RFC 5245 section 15.4).
 */
public class SDPIceUfragAttribute extends SDPAttribute
{
    public SDPIceUfragAttribute(String ufrag)
    {
        super("ice-ufrag", ufrag);
    }

    public String getUfrag()
    {
        return getValue();
    }

    /** Sixteen random ice-chars; the base64 alphabet is exactly ALPHA / DIGIT / "+" / "/". */
    public static String generateUfrag()
    {
        // 12 bytes is a multiple of 3, so the output has no '=' padding, which ice-char lacks.
        return java.util.Base64.getEncoder().encodeToString(Crypto.secureRandom(12));
    }
}
