/*
 * Computes and checks an HMAC-SHA1 over message bytes. An instance built from a key is for
 * sending: getBytes briefly stores the message bytes so getValueBytes can hash them. An instance
 * built from received value and message bytes lets isValid recompute the HMAC with a caller's key
 * and compare.
 */
package fm.icelink;

import fm.BitAssistant;

class STUNMessageIntegrityAttribute extends STUNAttribute {

    private byte[] _keyBytes;
    private byte[] _messageBytes;
    private byte[] _valueBytes;

    byte[] getBytes(byte[] messageBytes) throws Exception {
        if (messageBytes == null) {
            throw new Exception("messageBytes cannot be null.");
        }
        _messageBytes = messageBytes;
        byte[] bytes = super.getBytes();
        _messageBytes = null;
        return bytes;
    }

    @Override
    byte[] getValueBytes() {
        return Crypto.getHmacSha1(_keyBytes, _messageBytes);
    }

    public boolean isValid(byte[] keyBytes) {
        return _valueBytes != null && BitAssistant.sequencesAreEqual(_valueBytes, Crypto.getHmacSha1(keyBytes, _messageBytes));
    }

    public STUNMessageIntegrityAttribute(byte[] keyBytes) {
        _keyBytes = keyBytes;
    }

    public STUNMessageIntegrityAttribute(byte[] valueBytes, byte[] messageBytes) {
        _valueBytes = valueBytes;
        _messageBytes = messageBytes;
    }

}
