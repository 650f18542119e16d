package fm.icelink;

/**
 * Values of the SDP setup attribute (RFC 4145 section 4).
 */
public class SDPSetup
{
    /**
     * An offer uses actpass; the answer picks active or passive.
     */
    public static String getActive() { return "active"; }
    public static String getPassive() { return "passive"; }
    public static String getActPass() { return "actpass"; }
}
