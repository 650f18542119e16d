package fm.icelink;

/**
 * Common base for data messages; only passes type and transaction ID through.
 */
abstract class STUNDataMessage extends STUNMessage {
    /**
     * Subclasses fix the message type; this base adds nothing of its own.
     */
    public STUNDataMessage(STUNMessageType messageType, byte[] transactionID) throws Exception {
        super(messageType, transactionID);
    }
}
