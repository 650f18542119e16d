/*
 * Numeric alert descriptions carried by TLSFatalAlert; certificate parsing, record decryption,
 * extension decoding, the cipher factory and the RSA key exchange throw these codes when they
 * fail.
 */
package fm.icelink;

/**
 * Alert descriptions of RFC 4346, 7.2, with the RFC's numbers.
 */
class TLSAlertDescription
{
    public static final int CloseNotify = 0;
    public static final int UnexpectedMessage = 10;
    public static final int BadRecordMac = 20;
    public static final int HandshakeFailure = 40;
    public static final int BadCertificate = 42;
    public static final int IllegalParameter = 47;
    public static final int DecodeError = 50;
    public static final int DecryptError = 51;
    public static final int ProtocolVersion = 70;
    public static final int InternalError = 80;
}
