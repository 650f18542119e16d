package fm.icelink;

import fm.Encoding;

/**
 * Key derivation for STUN MESSAGE-INTEGRITY (RFC 5389 section 15.4).
 */
class STUN {

    /**
     * Short-term credentials: the key is the password itself.
     */
    public static byte[] createShortTermKey(String password) {
        // The password gets no other processing here; its UTF-8 bytes are the key.
        return Encoding.getUTF8().getBytes(password);
    }

    /**
     * Long-term credentials: the key is MD5(username ":" realm ":" password).
     */
    public static byte[] createLongTermKey(String username, String realm, String password) {
        // Literal colons separate the three parts.
        return Crypto.getMd5Hash(username + ":" + realm + ":" + password);
    }
}
