/*
 * Wraps USERNAME text, built from a String for sending or from received bytes; UTF-8 handling
 * lives in STUNTextAttribute.
 */
package fm.icelink;

/**
 * USERNAME (RFC 5389 section 15.3).
 */
class STUNUsernameAttribute extends STUNTextAttribute {
    public STUNUsernameAttribute(String value) {
        super(value);
    }

    public STUNUsernameAttribute(byte[] valueBytes) throws Exception {
        super(valueBytes);
    }
}
