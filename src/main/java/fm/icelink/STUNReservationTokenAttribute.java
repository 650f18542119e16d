package fm.icelink;

import fm.ArrayExtensions;

/**
 * RESERVATION-TOKEN (RFC 5766 section 14.9): the 8-byte token of a reserved relay port.
 */
class STUNReservationTokenAttribute extends STUNAttribute {

    private byte[] _token;

    public STUNReservationTokenAttribute(byte[] token) throws Exception {
        // RFC 5766 fixes the token at 8 bytes; any other length throws before anything is stored.
        if (ArrayExtensions.getLength(token) != 8) {
            throw new Exception("token must be exactly 8 bytes.");
        }
        _token = token;
    }

    @Override
    byte[] getValueBytes() {
        return _token;
    }
}
