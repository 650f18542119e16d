package fm.icelink;

/**
 * Error 438: the nonce is no longer valid; carries the server's new nonce and realm.
 */
class STUNStaleNonceException extends STUNException {
    private static final long serialVersionUID = 1L;

    private STUNNonceAttribute _nonce;
    private STUNRealmAttribute _realm;

    /**
     * The new nonce and realm come from the 438 response so the request can be resent with them.
     */
    public STUNStaleNonceException(String message, STUNNonceAttribute nonce, STUNRealmAttribute realm) {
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
