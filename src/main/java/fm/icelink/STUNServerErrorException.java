package fm.icelink;

/**
 * Error 500: the server had a temporary error; the request may be retried.
 */
class STUNServerErrorException extends STUNException {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only the reason phrase; whether to retry is left to the caller.
     */
    public STUNServerErrorException(String message) {
        super(message);
    }
}
