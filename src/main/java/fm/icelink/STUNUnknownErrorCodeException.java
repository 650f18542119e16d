package fm.icelink;

/**
 * An error response whose code has no exception class; carries the code.
 */
class STUNUnknownErrorCodeException extends STUNException {
    private static final long serialVersionUID = 1L;

    private int _errorCode;

    /**
     * Keeps the numeric code because no subclass stands for it.
     */
    public STUNUnknownErrorCodeException(String message, int errorCode) {
        super(message);
        _errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
