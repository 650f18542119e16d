package fm.icelink;

/**
 * Carries the certificate the client presented during the handshake.
 */
class TLSClientCertificateReceivedArgs
{
    /**
     * isEmpty tells when the client presented no certificate.
     */
    private TLSCertificate _clientCertificate;
    public TLSCertificate getClientCertificate()
    {
        return _clientCertificate;
    }
    public void setClientCertificate(TLSCertificate value)
    {
        _clientCertificate = value;
    }
}
