package fm.icelink;

/**
 * DATA (RFC 5766 section 14.4): the application data of a send or data indication.
 */
class STUNDataAttribute extends STUNAttribute {

    private byte[] _data;

    public STUNDataAttribute(byte[] data) {
        _data = data;
    }

    public byte[] getData() {
        return _data;
    }

    @Override
    byte[] getValueBytes() {
        // Returns the held array itself, so the value is exactly the data bytes given.
        return _data;
    }
}
