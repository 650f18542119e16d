package fm.icelink;

/**
 * Passed to the success callback of a STUN binding, with the server-reflexive candidate.
 */
class ICEServerBindSuccessArgs extends ICEServerBindCompleteArgs {
    /**
     * The address the STUN server reported for the host candidate.
     */
    private ICEServerReflexiveCandidate _serverReflexiveCandidate;

    public ICEServerReflexiveCandidate getServerReflexiveCandidate() { return _serverReflexiveCandidate; }
    public void setServerReflexiveCandidate(ICEServerReflexiveCandidate value) { _serverReflexiveCandidate = value; }
}
