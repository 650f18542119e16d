package fm.icelink;

/**
 * TURN send indication (RFC 5766 section 10); each instance gets a newly generated transaction ID.
 */
class STUNSendIndication extends STUNSendMessage {
    public STUNSendIndication() throws Exception {
        // Indications are never answered, so a fresh ID is enough.
        super(STUNMessageType.Indication, STUNMessage.generateTransactionId());
    }
}
