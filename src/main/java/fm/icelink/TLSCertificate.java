/*
 * Holds a certificate chain and converts it to and from the Certificate handshake body. encode
 * writes each certificate's DER bytes behind a 3-byte length, then prefixes the whole list's
 * 3-byte length. parse reverses this, rejecting framing errors with DecodeError and certificates
 * that fail to parse with BadCertificate.
 */
package fm.icelink;

/**
 * A certificate chain, the sender's own certificate first, and its Certificate message body
 * (RFC 4346, 7.4.2): a 24-bit length list of 24-bit length DER certificates.
 */
class TLSCertificate
{
    private X509Certificate[] _certificates = new X509Certificate[0];
    public X509Certificate[] getCertificates()
    {
        return _certificates;
    }
    public void setCertificates(X509Certificate[] value)
    {
        _certificates = value;
    }

    public boolean isEmpty()
    {
        // A null array and a zero-length one both count as empty; TLSRsaKeyExchange uses this to
        // reject a server that sent no certificate.
        return _certificates == null || _certificates.length == 0;
    }

    public byte[] encode()
    {
        java.io.ByteArrayOutputStream list = new java.io.ByteArrayOutputStream();
        for (X509Certificate certificate : _certificates)
        {
            list.writeBytes(encode24(certificate.getBytes().length));
            list.writeBytes(certificate.getBytes());
        }
        // Example: one 500-byte certificate gives a 503-byte list, so the body is 00 01 F7, 00 01
        // F4 and then the 500 DER bytes, 506 bytes in all.
        return TLSProtocol.concat(encode24(list.size()), list.toByteArray());
    }

    public static TLSCertificate parse(byte[] body) throws Exception
    {
        // The outer length must cover exactly the rest of the body; a body of 00 00 00 passes and
        // yields an empty chain.
        if (body.length < 3 || decode24(body, 0) != body.length - 3)
        {
            throw new TLSFatalAlert(TLSAlertDescription.DecodeError);
        }
        java.util.ArrayList<X509Certificate> certificates = new java.util.ArrayList<X509Certificate>();
        for (int offset = 3; offset < body.length; )
        {
            // A header cut short by the body's end maps to -1, and a zero length is refused too,
            // so every entry holds at least one byte.
            int length = (offset + 3 <= body.length) ? decode24(body, offset) : -1;
            if (length < 1 || offset + 3 + length > body.length)
            {
                throw new TLSFatalAlert(TLSAlertDescription.DecodeError);
            }
            try
            {
                certificates.add(new X509Certificate(java.util.Arrays.copyOfRange(body, offset + 3, offset + 3 + length)));
            }
            catch (Exception ex)
            {
                throw new TLSFatalAlert(TLSAlertDescription.BadCertificate);
            }
            offset += 3 + length;
        }
        TLSCertificate certificate = new TLSCertificate();
        certificate.setCertificates(certificates.toArray(new X509Certificate[0]));
        return certificate;
    }

    private static byte[] encode24(int value)
    {
        return new byte[] { (byte)(value >> 16), (byte)(value >> 8), (byte)value };
    }

    private static int decode24(byte[] data, int offset)
    {
        return ((data[offset] & 0xFF) << 16) | ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
    }
}
