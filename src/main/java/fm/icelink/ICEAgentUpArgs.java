package fm.icelink;

import fm.Dynamic;

/**
 * Raised when ICE has succeeded, with the negotiated media streams.
 */
class ICEAgentUpArgs extends Dynamic {
    private ICEAgentRole _role;
    private ICEMediaStream[] _mediaStreams;

    public void setRole(ICEAgentRole value) { _role = value; }
    /**
     * Index 0 holds the first stream, whose active pair Example prints.
     */
    public ICEMediaStream[] getMediaStreams() { return _mediaStreams; }
    public void setMediaStreams(ICEMediaStream[] value) { _mediaStreams = value; }
}
