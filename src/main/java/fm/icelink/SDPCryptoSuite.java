/*
 * Maps between EncryptionMode values and SDES suite names through two parallel arrays searched in
 * order. Entry i of _modes pairs with entry i of _suites, so both arrays must keep the same order
 * and length. Both lookups return null when nothing matches.
 */
package fm.icelink;

/**
 * SDES crypto suite names (RFC 4568 section 6.2) and their encryption modes.
 */
public class SDPCryptoSuite
{
    public static String getAESCM128HMACSHA180() { return "AES_CM_128_HMAC_SHA1_80"; }
    public static String getAESCM128HMACSHA132() { return "AES_CM_128_HMAC_SHA1_32"; }
    public static String getNULLHMACSHA180() { return "NULL_HMAC_SHA1_80"; }
    public static String getNULLHMACSHA132() { return "NULL_HMAC_SHA1_32"; }

    /**
     * Default pairs with AES_CM_128_HMAC_SHA1_80 and Aes128Weak with the 32-bit-tag AES suite; the
     * Null modes pair with the two NULL suites in the same way.
     */
    private static final EncryptionMode[] _modes = { EncryptionMode.Default, EncryptionMode.Aes128Weak, EncryptionMode.NullStrong, EncryptionMode.NullWeak };
    private static final String[] _suites = { getAESCM128HMACSHA180(), getAESCM128HMACSHA132(), getNULLHMACSHA180(), getNULLHMACSHA132() };

    /** Null for Null or an unknown mode. */
    public static String getCryptoSuite(EncryptionMode encryptionMode)
    {
        for (int i = 0; i < _modes.length; i++)
        {
            if (_modes[i] == encryptionMode) { return _suites[i]; }
        }
        return null;
    }

    /** Null for an unknown suite. */
    public static EncryptionMode getEncryptionMode(String cryptoSuite)
    {
        for (int i = 0; i < _suites.length; i++)
        {
            // Names match case-sensitively, and a null name matches nothing.
            if (_suites[i].equals(cryptoSuite)) { return _modes[i]; }
        }
        return null;
    }
}
