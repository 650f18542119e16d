package fm.icelink;

/**
 * Base for STUN errors; maps the error codes of RFC 5389 and RFC 5766 to their subclasses.
 */
class STUNException extends Exception {
    private static final long serialVersionUID = 1L;

    public STUNException(String message) {
        super(message);
    }

    /**
     * The error code of an exception class, or 0 for a class with no code.
     */
    public static int getCode(Class type) {
        // This is the inverse of createException, so both lists of codes must stay in step.
        if (type == STUNTryAlternateException.class) return 300;
        if (type == STUNBadRequestException.class) return 400;
        if (type == STUNUnauthorizedException.class) return 401;
        if (type == STUNAllocationMismatchException.class) return 437;
        if (type == STUNStaleNonceException.class) return 438;
        if (type == STUNServerErrorException.class) return 500;
        return 0;
    }

    /**
     * The exception for an error response's code, or null for a code with no class.
     */
    public static STUNException createException(int code, STUNMessage response) {
        // An error response without ERROR-CODE gives a null reason rather than failing here.
        String reason = response.getErrorCode() == null ? null : response.getErrorCode().getReason();
        switch (code) {
            // 300 carries where to retry, and 401 and 438 carry the nonce and realm needed to
            // resend with fresh credentials.
            case 300: return new STUNTryAlternateException(reason, response.getAlternateServer());
            case 400: return new STUNBadRequestException(reason);
            case 401: return new STUNUnauthorizedException(reason, response.getNonce(), response.getRealm());
            case 437: return new STUNAllocationMismatchException(reason);
            case 438: return new STUNStaleNonceException(reason, response.getNonce(), response.getRealm());
            case 500: return new STUNServerErrorException(reason);
            default: return null;
        }
    }
}
