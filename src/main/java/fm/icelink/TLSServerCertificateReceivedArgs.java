/*
 * Mutable holder for one TLSCertificate; getServerCertificate returns null until the setter has
 * stored a value.
 */
package fm.icelink;

class TLSServerCertificateReceivedArgs
{
    private TLSCertificate _serverCertificate;
    public TLSCertificate getServerCertificate()
    {
        return _serverCertificate;
    }
    public void setServerCertificate(TLSCertificate value)
    {
        _serverCertificate = value;
    }
}
