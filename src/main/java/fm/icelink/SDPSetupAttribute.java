package fm.icelink;

/**
 * "a=setup:role": which end opens the DTLS connection (RFC 4145 section 4).
 */
public class SDPSetupAttribute extends SDPAttribute
{
    public SDPSetupAttribute(String setup)
    {
        super("setup", setup);
    }

    /** One of the SDPSetup values. */
    public String getSetup()
    {
        // Returns the stored value unchanged; parse does not check it against SDPSetup.
        return getValue();
    }
}
