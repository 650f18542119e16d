package fm.icelink;

/**
 * Error 437: the client already holds an allocation, or asked for one it does not hold.
 */
class STUNAllocationMismatchException extends STUNException {
    /**
     * Exceptions are Serializable, so a fixed version id is declared.
     */
    private static final long serialVersionUID = 1L;

    public STUNAllocationMismatchException(String message) {
        super(message);
    }
}
