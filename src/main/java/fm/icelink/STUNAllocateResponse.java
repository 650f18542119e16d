package fm.icelink;

/**
 * Allocate response; success selects success or error response.
 */
class STUNAllocateResponse extends STUNAllocateMessage {
    public STUNAllocateResponse(byte[] transactionID, boolean success) throws Exception {
        // Pass the request's transaction ID so the client can match the response.
        super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionID);
    }
}
