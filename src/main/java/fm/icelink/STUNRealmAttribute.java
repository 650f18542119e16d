/*
 * Wraps the realm text; UTF-8 encoding and decoding happen in STUNTextAttribute.
 */
package fm.icelink;

/**
 * REALM (RFC 5389 section 15.7).
 */
class STUNRealmAttribute extends STUNTextAttribute {
    public STUNRealmAttribute(String value) {
        super(value);
    }

    public STUNRealmAttribute(byte[] valueBytes) throws Exception {
        super(valueBytes);
    }
}
