package fm.icelink;

/**
 * A local candidate queued until the peer is ready.
 */
class ICELocalCandidateArgs {
    /**
     * One queued local candidate per args object.
     */
    private ICECandidate _candidate;

    public ICECandidate getCandidate() { return _candidate; }
    public void setCandidate(ICECandidate value) { _candidate = value; }
}
