package fm.icelink;

/**
 * Refresh request; each instance gets a newly generated transaction ID.
 */
class STUNRefreshRequest extends STUNRefreshMessage {
    public STUNRefreshRequest() throws Exception {
        // Each new object is a separate transaction, so its response is matched by this fresh ID.
        super(STUNMessageType.Request, STUNMessage.generateTransactionId());
    }
}
