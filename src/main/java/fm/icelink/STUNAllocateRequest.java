package fm.icelink;

/**
 * Allocate request; each instance gets a newly generated transaction ID.
 */
class STUNAllocateRequest extends STUNAllocateMessage {
    public STUNAllocateRequest() throws Exception {
        // A retransmission must reuse this instance, since a new one gets another ID.
        super(STUNMessageType.Request, STUNMessage.generateTransactionId());
    }
}
