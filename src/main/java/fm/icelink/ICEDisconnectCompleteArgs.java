package fm.icelink;

import fm.Dynamic;

/**
 * Passed to the completion callback of ICEAgent.disconnect; the exception is null on success.
 */
class ICEDisconnectCompleteArgs extends Dynamic {
    private String _reason;
    /**
     * There is no separate failure type: a non-null exception is the only sign of failure.
     */
    private Exception _exception;

    public String getReason() { return _reason; }
    public void setReason(String value) { _reason = value; }
    public Exception getException() { return _exception; }
    public void setException(Exception value) { _exception = value; }
}
