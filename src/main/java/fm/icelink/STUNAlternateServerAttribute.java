package fm.icelink;

/**
 * ALTERNATE-SERVER: where a try-alternate response sends the client.
 */
class STUNAlternateServerAttribute extends STUNAddressAttribute {
    public STUNAlternateServerAttribute(byte[] valueBytes) {
        // ALTERNATE-SERVER is not XOR-encoded, so no transaction ID is needed.
        super(valueBytes, null, false);
    }
}
