package fm.icelink;

/**
 * Passed to the failure callback of a STUN binding.
 */
class ICEServerBindFailureArgs extends ICEServerBindCompleteArgs {
    /**
     * Why the binding failed; inherited fields say which server and candidate.
     */
    private Exception _exception;

    public void setException(Exception value) { _exception = value; }
}
