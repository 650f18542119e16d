package fm.icelink;

/**
 * A peer-reflexive candidate (RFC 5245 section 7.1.3.2.1 and 7.2.1.3): an address learned from a
 * connectivity check, on the side of the host candidate the check went through.
 */
class ICEPeerReflexiveCandidate extends ICECandidate {
    /**
     * 110 is below the host's 126, so at equal local preference a host candidate outranks a
     * peer-reflexive one.
     */
    static byte _typePreference = 110;

    public ICEPeerReflexiveCandidate(String ipAddress, int port, ICEComponent component, ICEHostCandidate hostCandidate) throws Exception {
        super(ipAddress, port, component);
        // Base and host are both the host candidate the check went through. Local preference comes
        // from it too.
        setBaseCandidate(hostCandidate);
        setHostCandidate(hostCandidate);
        setType(SDPCandidateType.getPeerReflexive());
        setPriority(_typePreference, hostCandidate.getLocalPreference());
    }
}
