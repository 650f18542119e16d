package fm.icelink;

/**
 * A response's method does not match its request's.
 */
class STUNInvalidResponseTypeException extends STUNException {
    private static final long serialVersionUID = 1L;

    /**
     * Takes a message only; neither method is kept as a field.
     */
    public STUNInvalidResponseTypeException(String message) {
        super(message);
    }
}
