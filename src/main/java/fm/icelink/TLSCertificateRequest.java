/*
 * Encodes a CertificateRequest body: a one-byte count, one byte per certificate type, then two
 * zero bytes that form an empty certificate_authorities list. The count and each type are cast to
 * one byte.
 */
package fm.icelink;

/**
 * A CertificateRequest (RFC 4346, 7.4.4): the accepted certificate types and no named authorities.
 */
class TLSCertificateRequest
{
    private int[] _certificateTypes;

    public TLSCertificateRequest(int... certificateTypes)
    {
        _certificateTypes = certificateTypes;
    }

    public byte[] encode()
    {
        byte[] body = new byte[_certificateTypes.length + 3];
        body[0] = (byte)_certificateTypes.length;
        for (int i = 0; i < _certificateTypes.length; i++)
        {
            body[i + 1] = (byte)_certificateTypes[i];
        }
        return body;
    }
}
