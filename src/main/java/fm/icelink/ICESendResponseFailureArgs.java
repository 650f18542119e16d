package fm.icelink;

/**
 * Passed to a response's failure callback.
 */
class ICESendResponseFailureArgs extends ICESendResponseCompleteArgs {
    /**
     * The error that kept the response from being sent.
     */
    private Exception _exception;

    public void setException(Exception value) { _exception = value; }
}
