package fm.icelink;

/**
 * Passed to the failure callback of a TURN allocation.
 */
class ICEServerAllocateFailureArgs extends ICEServerAllocateCompleteArgs {
    /**
     * Why the allocation failed; the inherited fields still say which one.
     */
    private Exception _exception;

    public void setException(Exception value) { _exception = value; }
}
