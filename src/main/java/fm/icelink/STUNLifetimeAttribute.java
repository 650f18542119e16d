/*
 * Converts the lifetime in seconds between an int and a 4-byte big-endian value.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * LIFETIME (RFC 5766 section 14.2): seconds until the allocation expires.
 */
class STUNLifetimeAttribute extends STUNAttribute {

    private int _lifetime;

    public STUNLifetimeAttribute(int lifetime) {
        _lifetime = lifetime;
    }

    public STUNLifetimeAttribute(byte[] valueBytes) {
        // Reads the first four bytes as a signed big-endian int; fewer than four bytes throws
        // BufferUnderflowException.
        this(ByteBuffer.wrap(valueBytes).getInt());
    }

    public int getLifetime() {
        return _lifetime;
    }

    @Override
    byte[] getValueBytes() {
        return ByteBuffer.allocate(4).putInt(_lifetime).array();
    }
}
