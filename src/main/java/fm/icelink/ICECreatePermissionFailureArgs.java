package fm.icelink;

/**
 * Passed to the failure callback of a CreatePermission.
 */
class ICECreatePermissionFailureArgs extends ICECreatePermissionCompleteArgs {
    /**
     * The error from the CreatePermission for the inherited remote address.
     */
    private Exception _exception;

    public Exception getException() { return _exception; }
    public void setException(Exception value) { _exception = value; }
}
