package fm.icelink;

/**
 * The server's certificate and RSA private key, decrypting the client's premaster secret.
 */
class TLSEncryptionCredentials extends TLSCredentials
{
    private TLSContext _context;
    private TLSCertificate _certificate;
    private AsymmetricKey _privateKey;

    public TLSCertificate getCertificate()
    {
        return _certificate;
    }

    public TLSEncryptionCredentials(TLSContext context, TLSCertificate certificate, AsymmetricKey privateKey)
    {
        _context = context;
        _certificate = certificate;
        _privateKey = privateKey;
    }

    public byte[] decryptPreMasterSecret(byte[] encryptedPreMasterSecret)
    {
        // RFC 4346, 7.4.7.1: a bad padding, length or version goes on with a random secret, so the
        // failure shows only in the Finished messages.
        byte[] preMasterSecret = Crypto.decryptRsa(encryptedPreMasterSecret, (RSAKey)_privateKey);
        TLSProtocolVersion version = _context.getClientVersion();
        // Checked against the client's offered version, not the negotiated one.
        if (preMasterSecret.length != 48 || (preMasterSecret[0] & 0xFF) != version.getMajorVersion() || (preMasterSecret[1] & 0xFF) != version.getMinorVersion())
        {
            // The substitute keeps the expected length and version bytes, so nothing differs
            // outwardly from a good decryption.
            preMasterSecret = Crypto.secureRandom(48);
            preMasterSecret[0] = (byte)version.getMajorVersion();
            preMasterSecret[1] = (byte)version.getMinorVersion();
        }
        return preMasterSecret;
    }
}
