package fm.icelink;

/**
 * Common base for refresh messages; only passes type and transaction ID through.
 */
abstract class STUNRefreshMessage extends STUNMessage {
    /**
     * Subclasses fix the message type; this base adds no attributes or fields.
     */
    public STUNRefreshMessage(STUNMessageType messageType, byte[] transactionID) throws Exception {
        super(messageType, transactionID);
    }
}
