package fm.icelink;

import fm.BitAssistant;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * FINGERPRINT (RFC 5389 section 15.5): CRC-32 of the message up to this attribute, XOR
 * 0x5354554E. Built empty for sending, where the value is computed in getBytes; or built from
 * received value and message bytes for checking with isValid.
 */
class STUNFingerprintAttribute extends STUNAttribute {

    private byte[] _messageBytes;
    private byte[] _valueBytes;

    public STUNFingerprintAttribute() {
    }

    public STUNFingerprintAttribute(byte[] valueBytes, byte[] messageBytes) throws Exception {
        _valueBytes = valueBytes;
        _messageBytes = messageBytes;
    }

    byte[] getBytes(byte[] messageBytes) throws Exception {
        // The value depends on the message bytes, so they are set for this one serialization only
        // and cleared afterward.
        _messageBytes = messageBytes;
        byte[] bytes = super.getBytes();
        _messageBytes = null;
        return bytes;
    }

    @Override
    byte[] getValueBytes() {
        CRC32 crc = new CRC32();
        crc.update(_messageBytes);
        // The CRC's low 32 bits are XORed with 0x5354554E and written big-endian in 4 bytes.
        return ByteBuffer.allocate(4).putInt((int)(crc.getValue() ^ 0x5354554EL)).array();
    }

    public boolean isValid() {
        // Recomputes over the received message bytes. An attribute built for sending has no value
        // bytes and is never valid.
        return _valueBytes != null && BitAssistant.sequencesAreEqual(_valueBytes, getValueBytes());
    }
}
