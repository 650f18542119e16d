package fm.icelink;

/**
 * Passed to the failure callback of ICEAgent.accept.
 */
class ICEAcceptFailureArgs extends ICEAcceptCompleteArgs {
    private Exception _exception;

    public Exception getException() { return _exception; }
    /**
     * Holds the exception that made accept fail.
     */
    public void setException(Exception value) { _exception = value; }
}
