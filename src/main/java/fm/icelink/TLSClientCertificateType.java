package fm.icelink;

/**
 * Client certificate type codes of RFC 4346, 7.4.4.
 */
class TLSClientCertificateType
{
    /**
     * One-byte code placed in the CertificateRequest certificate types list.
     */
    public static final int RSASign = 1;
}
