package fm.icelink;

/**
 * REQUESTED-TRANSPORT (RFC 5766 section 14.7): the relay's protocol number, UDP (17) by default,
 * then three reserved bytes.
 */
class STUNRequestedTransportAttribute extends STUNAttribute {

    private byte _protocol;

    public STUNRequestedTransportAttribute() {
        // 17 is the IANA protocol number for UDP, the transport RFC 5766 relays.
        _protocol = 17;
    }

    public STUNRequestedTransportAttribute(byte[] valueBytes) {
        // Only the first byte is read; the three reserved bytes are skipped.
        _protocol = valueBytes[0];
    }

    public byte getProtocol() {
        return _protocol;
    }

    @Override
    byte[] getValueBytes() {
        return new byte[] { _protocol, 0, 0, 0 };
    }
}
