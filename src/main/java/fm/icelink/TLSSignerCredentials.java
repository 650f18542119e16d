/*
 * Bundles a context, a non-empty certificate and a private key with a signer chosen from the key's
 * type, and signs hash data with that key on request. The constructor checks certificate and key
 * before choosing the signer or storing anything. Only RSA keys get a signer; any other key type
 * is rejected with an exception.
 */
package fm.icelink;

class TLSSignerCredentials extends TLSCredentials
{
    private TLSContext _context;
    public TLSContext getContext()
    {
        return _context;
    }
    private void setContext(TLSContext value)
    {
        _context = value;
    }

    private TLSCertificate _certificate;
    public TLSCertificate getCertificate()
    {
        return _certificate;
    }
    private void setCertificate(TLSCertificate value)
    {
        _certificate = value;
    }

    private AsymmetricKey _privateKey;
    public AsymmetricKey getPrivateKey()
    {
        return _privateKey;
    }
    private void setPrivateKey(AsymmetricKey value)
    {
        _privateKey = value;
    }

    private TLSSigner _signer;
    public TLSSigner getSigner()
    {
        return _signer;
    }
    private void setSigner(TLSSigner value)
    {
        _signer = value;
    }

    public byte[] generateCertificateSignature(byte[] md5andsha1)
                        throws TLSFatalAlert
    {
        try
        {
            // Any exception from the signer becomes an internal-error fatal alert, so callers only
            // ever see TLSFatalAlert from this method.
            return getSigner().generateRawSignature(getPrivateKey(), md5andsha1);
        }
        catch (Exception e)
        {
            throw new TLSFatalAlert(TLSAlertDescription.InternalError);
        }
    }

    public TLSSignerCredentials(TLSContext context, TLSCertificate certificate, AsymmetricKey privateKey)
                        throws Exception
    {
        // Validate arguments.
        if (certificate == null)
        {
            throw new Exception("Certificate cannot be null.");
        }
        else if (certificate.isEmpty())
        {
            throw new Exception("Certificate cannot be empty.");
        }
        else if (privateKey == null)
        {
            throw new Exception("Private key cannot be null.");
        }
        else if (!privateKey.hasPrivate())
        {
            throw new Exception("Private key must have private parameters.");
        }

        // Determine which private key type.
        if (privateKey instanceof RSAKey)
        {
            // Reaching this point means the key has already passed the null and private-part
            // checks above.
            setSigner(new TLSRsaSigner());
        }
        else
        {
            throw new Exception("Private key type not supported.");
        }

        // Store credentials for usage.
        setContext(context);
        setCertificate(certificate);
        setPrivateKey(privateKey);
    }
}
