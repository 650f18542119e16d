package fm.icelink;

/**
 * XOR-RELAYED-ADDRESS: the address the TURN server allocated (RFC 5766 section 14.5).
 */
class STUNXorRelayedAddressAttribute extends STUNAddressAttribute {
    public STUNXorRelayedAddressAttribute(String ipAddress, int port, byte[] transactionId) {
        // The transaction ID is part of the IPv6 XOR mask, so it must be the message's own ID.
        super(ipAddress, port, transactionId, true);
    }

    public STUNXorRelayedAddressAttribute(byte[] valueBytes, byte[] transactionId) {
        super(valueBytes, transactionId, true);
    }
}
