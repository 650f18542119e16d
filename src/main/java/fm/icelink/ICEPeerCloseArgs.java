package fm.icelink;

/**
 * A close notice from the peer, queued until the agent is up.
 */
class ICEPeerCloseArgs {
    /**
     * The reason the peer gave for closing, kept until the agent handles it.
     */
    private String _reason;

    public String getReason() { return _reason; }
    public void setReason(String value) { _reason = value; }
}
