/*
 * Exception for error code 300; it keeps the ALTERNATE-SERVER attribute that
 * STUNException.createException reads from the error response, so a caller can resend there.
 */
package fm.icelink;

/**
 * Error 300: the client should retry at the response's ALTERNATE-SERVER.
 */
class STUNTryAlternateException extends STUNException {
    private static final long serialVersionUID = 1L;

    private STUNAlternateServerAttribute _alternateServer;

    public STUNTryAlternateException(String message, STUNAlternateServerAttribute alternateServer) {
        super(message);
        _alternateServer = alternateServer;
    }

    public STUNAlternateServerAttribute getAlternateServer() {
        return _alternateServer;
    }
}
