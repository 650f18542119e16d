/*
 * Converts an error code to and from the ERROR-CODE value: encoding splits the code into its
 * hundreds digit and remainder, and decoding rebuilds it from those two bytes plus the trailing
 * reason text.
 */
package fm.icelink;

import fm.ByteCollection;

import java.nio.charset.StandardCharsets;

/**
 * ERROR-CODE (RFC 5389 section 15.6): two reserved bytes, the class (hundreds) and number
 * (0-99) of the code, then a UTF-8 reason phrase.
 */
class STUNErrorCodeAttribute extends STUNAttribute {

    private int _code;
    private String _reason;

    public STUNErrorCodeAttribute(int code, String reason) {
        _code = code;
        _reason = reason;
    }

    public STUNErrorCodeAttribute(byte[] valueBytes) throws Exception {
        // Only the low three bits of byte 2 count as the class, so bytes 0,0,4,1 give 4*100+1 =
        // 401; all bytes after the fourth are decoded as UTF-8 for the reason.
        this((valueBytes[2] & 0x07) * 100 + (valueBytes[3] & 0xFF), new String(valueBytes, 4, valueBytes.length - 4, StandardCharsets.UTF_8));
    }

    public int getCode() {
        return _code;
    }

    public String getReason() {
        return _reason;
    }

    @Override
    byte[] getValueBytes() {
        ByteCollection bytes = new ByteCollection();
        // A code of 438 writes 4 and 38; a null reason adds no text bytes.
        bytes.addRange(new byte[] { 0, 0, (byte)(_code / 100), (byte)(_code % 100) });
        bytes.addRange((_reason == null ? "" : _reason).getBytes(StandardCharsets.UTF_8));
        return bytes.toArray();
    }
}
