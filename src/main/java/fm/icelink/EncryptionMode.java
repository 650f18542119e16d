package fm.icelink;

/**
 * SRTP protection of a media stream: AES-128 counter mode or the NULL cipher, each with an 80- or
 * 32-bit HMAC-SHA1 tag (RFC 3711, RFC 4568), or Null for plain RTP.
 */
public enum EncryptionMode
{
    /**
     * Default is AES with the 80-bit tag; Aes128Weak is AES with the 32-bit tag.
     */
    Default, Aes128Weak, NullStrong, NullWeak, Null
}
