package fm.icelink;

/**
 * Passed to a request's failure callback; stopped is set when the send was refused before it went out.
 */
class ICESendRequestFailureArgs extends ICESendRequestCompleteArgs {
    private Exception _exception;
    /**
     * Tells a send refused before going out from one that got an error or no answer.
     */
    private boolean _stopped;

    public Exception getException() { return _exception; }
    public void setException(Exception value) { _exception = value; }
    public boolean getStopped() { return _stopped; }
    public void setStopped(boolean value) { _stopped = value; }
}
