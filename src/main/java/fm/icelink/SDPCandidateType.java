package fm.icelink;

/**
 * Candidate types of the SDP candidate attribute (RFC 5245 section 15.1).
 */
public class SDPCandidateType
{
    public static String getHost() { return "host"; }
    public static String getServerReflexive() { return "srflx"; }
    public static String getPeerReflexive() { return "prflx"; }
    public static String getRelayed() { return "relay"; }

    /** The SDP type of a local or remote candidate. */
    public static String getCandidateTypeForCandidate(ICECandidate candidate)
    {
        // Returned unchanged, so the ICE candidate type must already be one of the strings above.
        return candidate.getType();
    }
}
