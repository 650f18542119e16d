package fm.icelink;

/**
 * Create permission response; success selects success or error response.
 */
class STUNCreatePermissionResponse extends STUNCreatePermissionMessage {
    public STUNCreatePermissionResponse(byte[] transactionID, boolean success) throws Exception {
        // The transaction ID comes from the caller instead of being generated, unlike the request
        // classes.
        super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionID);
    }
}
