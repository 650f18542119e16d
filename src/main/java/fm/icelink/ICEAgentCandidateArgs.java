package fm.icelink;

import fm.Dynamic;

/**
 * Raised by the agent for each local candidate to hand to the peer.
 */
class ICEAgentCandidateArgs extends Dynamic {
    private Candidate _candidate;

    public Candidate getCandidate() { return _candidate; }
    /**
     * Each candidate is handed to the peer through addRemoteCandidate.
     */
    public void setCandidate(Candidate value) { _candidate = value; }
}
