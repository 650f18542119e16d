package fm.icelink;

/**
 * A response's transaction ID does not match its request's.
 */
class STUNInvalidTransactionIdException extends STUNException {
    private static final long serialVersionUID = 1L;

    /**
     * Takes a message only; neither transaction ID is kept as a field.
     */
    public STUNInvalidTransactionIdException(String message) {
        super(message);
    }
}
