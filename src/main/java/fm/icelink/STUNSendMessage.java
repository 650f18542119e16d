package fm.icelink;

/**
 * Common base for send messages; only passes type and transaction ID through.
 */
abstract class STUNSendMessage extends STUNMessage {
    /**
     * Subclasses fix the message type; this base adds nothing of its own.
     */
    public STUNSendMessage(STUNMessageType messageType, byte[] transactionID) throws Exception {
        super(messageType, transactionID);
    }
}
