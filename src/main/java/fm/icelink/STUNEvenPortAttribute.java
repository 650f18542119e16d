package fm.icelink;

/**
 * EVEN-PORT (RFC 5766 section 14.6): asks for an even relay port; the R bit also asks to
 * reserve the next port.
 */
class STUNEvenPortAttribute extends STUNAttribute {

    private boolean _reserveNextPort;

    public STUNEvenPortAttribute(boolean reserveNextPort) {
        _reserveNextPort = reserveNextPort;
    }

    public STUNEvenPortAttribute(byte[] valueBytes) {
        // Only the top bit (R) of the first byte counts; the other bits are reserved.
        this((valueBytes[0] & 0x80) != 0);
    }

    @Override
    byte[] getValueBytes() {
        return new byte[] { (byte)(_reserveNextPort ? 0x80 : 0) };
    }
}
