package fm.icelink;

/**
 * UNKNOWN-ATTRIBUTES (RFC 5389 section 15.9): the 16-bit types a server did not understand.
 */
class STUNUnknownAttributesAttribute extends STUNAttribute {

    private byte[] _typeBytes;

    public STUNUnknownAttributesAttribute(byte[] typeBytes) {
        _typeBytes = typeBytes;
    }

    @Override
    byte[] getValueBytes() {
        // The type codes, two bytes each and back to back, exactly as given.
        return _typeBytes;
    }
}
