package fm.icelink;

/**
 * Refresh response; success selects success or error response.
 */
class STUNRefreshResponse extends STUNRefreshMessage {
    public STUNRefreshResponse(byte[] transactionID, boolean success) throws Exception {
        // A response echoes its request's ID, so the ID comes from the caller rather than being
        // generated.
        super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionID);
    }
}
