package fm.icelink;

/**
 * An error response came without an ERROR-CODE attribute.
 */
class STUNInvalidErrorCodeException extends STUNException {
    private static final long serialVersionUID = 1L;

    /**
     * Takes a message only; there is no code to carry, unlike STUNUnknownErrorCodeException.
     */
    public STUNInvalidErrorCodeException(String message) {
        super(message);
    }
}
