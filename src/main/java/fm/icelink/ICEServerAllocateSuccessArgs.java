package fm.icelink;

/**
 * Passed to the success callback of a TURN allocation, with the candidates it gave.
 */
class ICEServerAllocateSuccessArgs extends ICEServerAllocateCompleteArgs {
    /**
     * A TURN allocation yields both: the address the server saw and the relayed address it
     * allocated.
     */
    private ICEServerReflexiveCandidate _serverReflexiveCandidate;
    private ICERelayedCandidate _relayedCandidate;

    public ICEServerReflexiveCandidate getServerReflexiveCandidate() { return _serverReflexiveCandidate; }
    public void setServerReflexiveCandidate(ICEServerReflexiveCandidate value) { _serverReflexiveCandidate = value; }
    public ICERelayedCandidate getRelayedCandidate() { return _relayedCandidate; }
    public void setRelayedCandidate(ICERelayedCandidate value) { _relayedCandidate = value; }
}
