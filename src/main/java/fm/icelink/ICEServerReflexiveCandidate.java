package fm.icelink;

/**
 * A server-reflexive candidate: the address a STUN or TURN server saw a host candidate's requests
 * come from. Its base is that host candidate.
 */
class ICEServerReflexiveCandidate extends ICECandidate {
    /**
     * The RFC 5245 recommended type preference for server-reflexive candidates.
     */
    private static byte _typePreference = 100;
    private TransportAddress _serverAddress;

    public ICEServerReflexiveCandidate(String ipAddress, int port, ICEComponent component, ICEHostCandidate hostCandidate, TransportAddress serverAddress) throws Exception {
        super(ipAddress, port, component);
        setBaseCandidate(hostCandidate);
        setHostCandidate(hostCandidate);
        setType(SDPCandidateType.getServerReflexive());
        _serverAddress = serverAddress;
        // Priority takes the host candidate's local preference, so it ranks by the interface it
        // came through.
        setPriority(_typePreference, hostCandidate.getLocalPreference());
    }

    @Override
    public TransportAddress getServerAddress() { return _serverAddress; }
}
