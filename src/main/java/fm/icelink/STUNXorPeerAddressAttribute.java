package fm.icelink;

/**
 * XOR-PEER-ADDRESS: a peer's address as the TURN server sees it (RFC 5766 section 14.3).
 */
class STUNXorPeerAddressAttribute extends STUNAddressAttribute {
    public STUNXorPeerAddressAttribute(String ipAddress, int port, byte[] transactionId) {
        // The transaction ID is part of the IPv6 XOR mask, so it must be the message's own ID.
        super(ipAddress, port, transactionId, true);
    }

    public STUNXorPeerAddressAttribute(byte[] valueBytes, byte[] transactionId) {
        super(valueBytes, transactionId, true);
    }
}
