/*
 * Passes the address and the message's transaction ID to STUNAddressAttribute with masking turned
 * on, both when building and when parsing.
 */
package fm.icelink;

/**
 * XOR-MAPPED-ADDRESS: the reflexive address, masked (RFC 5389 section 15.2).
 */
class STUNXorMappedAddressAttribute extends STUNAddressAttribute {
    public STUNXorMappedAddressAttribute(String ipAddress, int port, byte[] transactionId) {
        super(ipAddress, port, transactionId, true);
    }

    public STUNXorMappedAddressAttribute(byte[] valueBytes, byte[] transactionId) {
        super(valueBytes, transactionId, true);
    }
}
