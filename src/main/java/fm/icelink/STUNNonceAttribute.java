/*
 * Wraps the nonce text; UTF-8 encoding and decoding happen in STUNTextAttribute.
 */
package fm.icelink;

/**
 * NONCE (RFC 5389 section 15.8).
 */
class STUNNonceAttribute extends STUNTextAttribute {
    public STUNNonceAttribute(String value) {
        super(value);
    }

    public STUNNonceAttribute(byte[] valueBytes) throws Exception {
        super(valueBytes);
    }
}
