package fm.icelink;

/**
 * SRTP protection profile codes as 16-bit values.
 */
class TLSSrtpProtectionProfile
{
    public static int _srtp_aes128_cm_hmac_sha1_80 = 0x0001;
    public static int _srtp_aes128_cm_hmac_sha1_32 = 0x0002;
    public static int _srtp_null_hmac_sha1_80 = 0x0005;
    public static int _srtp_null_hmac_sha1_32 = 0x0006;
}
