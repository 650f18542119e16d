/*
 * Numeric codes for SRTP protection profiles, each written and read as a 16-bit value in the
 * use_srtp extension.
 */
package fm.icelink;

class TLSSrtpProtectionProfile
{
    public static int SrtpAes128CmHmacSha1_80 = 0x0001;
    public static int SrtpAes128CmHmacSha1_32 = 0x0002;
    public static int SrtpNullHmacSha1_80 = 0x0005;
    public static int SrtpNullHmacSha1_32 = 0x0006;
}
