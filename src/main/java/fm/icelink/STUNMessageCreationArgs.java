package fm.icelink;

/**
 * The message type and transaction ID handed to a message creation delegate.
 */
class STUNMessageCreationArgs {

    private STUNMessageType _messageType;
    private byte[] _transactionId;

    public STUNMessageCreationArgs(STUNMessageType messageType, byte[] transactionId) {
        _messageType = messageType;
        // Stored as given, not copied, so later changes to the array show through
        // getTransactionId.
        _transactionId = transactionId;
    }

    public STUNMessageType getMessageType() {
        return _messageType;
    }

    public byte[] getTransactionId() {
        return _transactionId;
    }
}
