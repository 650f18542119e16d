package fm.icelink;

/**
 * Passed to the failure callback of ICEAgent.create.
 */
class ICECreateFailureArgs extends ICECreateCompleteArgs {
    /**
     * The error that stopped creation; failure args carry no offer or answer.
     */
    private Exception _exception;

    public Exception getException() { return _exception; }
    public void setException(Exception value) { _exception = value; }
}
