package fm.icelink;

/**
 * Common base for allocate messages; only passes type and transaction ID through.
 */
abstract class STUNAllocateMessage extends STUNMessage {
    public STUNAllocateMessage(STUNMessageType messageType, byte[] transactionID) throws Exception {
        // Adds nothing; it only groups the allocate request and response types.
        super(messageType, transactionID);
    }
}
