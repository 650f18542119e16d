/*
 * Holds the controlling agent's tie-breaker as a long and converts it to and from an 8-byte
 * big-endian value.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * ICE-CONTROLLING (RFC 5245 section 19.1): the controlling agent's 64-bit tie-breaker.
 */
class STUNIceControllingAttribute extends STUNAttribute {

    private long _tieBreaker;

    public STUNIceControllingAttribute(long tieBreaker) {
        _tieBreaker = tieBreaker;
    }

    public STUNIceControllingAttribute(byte[] valueBytes) {
        // ByteBuffer reads big-endian and throws BufferUnderflowException when fewer than 8 bytes
        // are given.
        this(ByteBuffer.wrap(valueBytes).getLong());
    }

    @Override
    byte[] getValueBytes() {
        return ByteBuffer.allocate(8).putLong(_tieBreaker).array();
    }
}
