/*
 * Stores the text as a String and converts it to and from UTF-8 bytes on behalf of each subclass.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * Base for the UTF-8 text attributes (USERNAME, REALM, NONCE, SOFTWARE).
 */
abstract class STUNTextAttribute extends STUNAttribute {

    private String _value;

    protected STUNTextAttribute(String value) {
        _value = value;
    }

    protected STUNTextAttribute(byte[] valueBytes) {
        // Malformed UTF-8 is replaced with U+FFFD, so getValueBytes may not reproduce the received
        // bytes exactly.
        this(new String(valueBytes, StandardCharsets.UTF_8));
    }

    public String getValue() {
        return _value;
    }

    @Override
    byte[] getValueBytes() {
        return _value.getBytes(StandardCharsets.UTF_8);
    }
}
