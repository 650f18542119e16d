package fm.icelink;

/**
 * A CertificateRequest (RFC 4346, 7.4.4): the accepted certificate types and no named authorities.
 */
class TLSCertificateRequest
{
    private int[] _certificateTypes;
    public int[] getCertificateTypes()
    {
        return _certificateTypes;
    }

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

    public static TLSCertificateRequest parse(byte[] body) throws TLSFatalAlert
    {
        // The authorities list is skipped: any certificate the peer has will do.
        int count = (body.length > 0) ? (body[0] & 0xFF) : -1;
        if (count < 1 || body.length < count + 3 || (((body[count + 1] & 0xFF) << 8) | (body[count + 2] & 0xFF)) != body.length - count - 3)
        {
            throw new TLSFatalAlert(TLSAlertDescription.DecodeError);
        }
        int[] certificateTypes = new int[count];
        for (int i = 0; i < count; i++)
        {
            certificateTypes[i] = body[i + 1] & 0xFF;
        }
        return new TLSCertificateRequest(certificateTypes);
    }
}
