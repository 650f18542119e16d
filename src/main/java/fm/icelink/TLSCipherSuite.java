package fm.icelink;

/**
 * Cipher suite codes of RFC 4346 and RFC 3268.
 */
class TLSCipherSuite
{
    /**
     * Two-byte wire codes, sent as two big-endian bytes.
     */
    public static final int TLS_RSA_WITH_AES_128_CBC_SHA = 0x002F;
    public static final int TLS_RSA_WITH_AES_256_CBC_SHA = 0x0035;
}
