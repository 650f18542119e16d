package fm.icelink;

import fm.Dynamic;

/**
 * Raised when the agent goes down, with the reason.
 */
class ICEAgentDownArgs extends Dynamic {
    private String _reason;

    public String getReason() { return _reason; }
    /**
     * Example prints the reason when the agent goes down.
     */
    public void setReason(String value) { _reason = value; }
}
