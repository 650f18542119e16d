/*
 * Keeps the priority in a long so the full unsigned 32-bit range fits, writing it back as four
 * big-endian bytes.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * PRIORITY (RFC 5245 section 19.1): the 32-bit unsigned priority of a peer-reflexive candidate.
 */
class STUNPriorityAttribute extends STUNAttribute {

    private long _priority;

    public STUNPriorityAttribute(long priority) {
        _priority = priority;
    }

    public STUNPriorityAttribute(byte[] valueBytes) {
        // The mask undoes sign extension: bytes FF FF FF FF read as -1 and become 4294967295.
        this(ByteBuffer.wrap(valueBytes).getInt() & 0xFFFFFFFFL);
    }

    public long getPriority() {
        return _priority;
    }

    @Override
    byte[] getValueBytes() {
        // The cast keeps only the low 32 bits of the long.
        return ByteBuffer.allocate(4).putInt((int)_priority).array();
    }
}
