package fm.icelink;

/**
 * Error 401: credentials are missing or wrong; carries the server's realm and nonce.
 */
class STUNUnauthorizedException extends STUNException {
    private static final long serialVersionUID = 1L;

    private STUNNonceAttribute _nonce;
    private STUNRealmAttribute _realm;

    /**
     * The realm and nonce from the 401 response are needed to build credentials for the retried
     * request.
     */
    public STUNUnauthorizedException(String message, STUNNonceAttribute nonce, STUNRealmAttribute realm) {
        super(message);
        _nonce = nonce;
        _realm = realm;
    }

    public STUNNonceAttribute getNonce() {
        return _nonce;
    }

    public STUNRealmAttribute getRealm() {
        return _realm;
    }
}
