/*
 * Only decodes received SOFTWARE text; it has no String constructor.
 */
package fm.icelink;

/**
 * SOFTWARE (RFC 5389 section 15.10).
 */
class STUNSoftwareAttribute extends STUNTextAttribute {
    public STUNSoftwareAttribute(byte[] valueBytes) throws Exception {
        super(valueBytes);
    }
}
