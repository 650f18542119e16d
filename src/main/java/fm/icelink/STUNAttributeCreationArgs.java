package fm.icelink;

/**
 * The value bytes, transaction ID and preceding message bytes handed to an attribute creation
 * delegate.
 */
class STUNAttributeCreationArgs {

    private byte[] _valueBytes;
    private byte[] _transactionId;
    private byte[] _messageBytes;

    /**
     * Arrays are stored and returned as given, not copied; changing them changes the caller's
     * bytes.
     */
    public STUNAttributeCreationArgs(byte[] valueBytes, byte[] transactionId, byte[] messageBytes) {
        _valueBytes = valueBytes;
        _transactionId = transactionId;
        _messageBytes = messageBytes;
    }

    public byte[] getValueBytes() {
        return _valueBytes;
    }

    public byte[] getTransactionId() {
        return _transactionId;
    }

    public byte[] getMessageBytes() {
        return _messageBytes;
    }
}
