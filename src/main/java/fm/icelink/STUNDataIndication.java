package fm.icelink;

/**
 * TURN data indication (RFC 5766 section 10); each instance gets a newly generated transaction ID.
 */
class STUNDataIndication extends STUNDataMessage {
    public STUNDataIndication() throws Exception {
        // Indications are never answered, so a fresh ID only has to tell this message apart.
        super(STUNMessageType.Indication, STUNMessage.generateTransactionId());
    }
}
