package fm.icelink;

/**
 * Passed to the success callback of ICEAgent.accept, with the agent's media streams.
 */
class ICEAcceptSuccessArgs extends ICEAcceptCompleteArgs {
    private ICEMediaStream[] _mediaStreams;

    /**
     * These are the agent's media streams after accept.
     */
    public void setMediaStreams(ICEMediaStream[] value) { _mediaStreams = value; }
}
