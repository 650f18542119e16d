/*
 * Moves the RSA premaster secret between the ends. On the client, processServerCertificate must
 * run before generateClientKeyExchange, which needs the server's public key. On the server,
 * processServerCredentials must run before processClientKeyExchange. On both ends the secret waits
 * in a field until generatePremasterSecret hands it out once.
 */
package fm.icelink;

/**
 * RSA key exchange (RFC 4346, 7.4.7.1): the client encrypts a fresh premaster secret to the key in
 * the server's certificate. Nothing is signed, so the client's signature algorithms go unused.
 */
class TLSRsaKeyExchange extends TLSKeyExchange
{
    private RSAKey _serverPublicKey;
    private TLSEncryptionCredentials _serverCredentials;
    private byte[] _preMasterSecret;

    public TLSRsaKeyExchange(TLSContext context, TLSSignatureAndHashAlgorithm[] supportedSignatureAlgorithms)
    {
        super(context);
    }

    public void processServerCertificate(TLSCertificate serverCertificate) throws Exception
    {
        if (serverCertificate.isEmpty())
        {
            throw new TLSFatalAlert(TLSAlertDescription.BadCertificate);
        }
        // The first certificate is the server's own, so its key encrypts the secret.
        _serverPublicKey = serverCertificate.getCertificates()[0].getPublicKey();
    }

    public void processServerCredentials(TLSCredentials serverCredentials) throws Exception
    {
        // Any other credential type fails here with a ClassCastException.
        _serverCredentials = (TLSEncryptionCredentials)serverCredentials;
    }

    // The ClientKeyExchange body: the encrypted secret as opaque<0..2^16-1>.
    public byte[] generateClientKeyExchange() throws Exception
    {
        TLSProtocolVersion version = getContext().getClientVersion();
        _preMasterSecret = Crypto.secureRandom(48);
        // The offered client version fills the first two bytes; the server's
        // decryptPreMasterSecret checks them against the client version it recorded.
        _preMasterSecret[0] = (byte)version.getMajorVersion();
        _preMasterSecret[1] = (byte)version.getMinorVersion();
        byte[] encrypted = Crypto.encryptRsa(_preMasterSecret, _serverPublicKey);
        return TLSProtocol.concat(new byte[] { (byte)(encrypted.length >> 8), (byte)encrypted.length }, encrypted);
    }

    public void processClientKeyExchange(byte[] body) throws Exception
    {
        // The 16-bit prefix must equal the length of the rest of the body, as
        // generateClientKeyExchange writes it.
        if (body.length < 2 || (((body[0] & 0xFF) << 8) | (body[1] & 0xFF)) != body.length - 2)
        {
            throw new TLSFatalAlert(TLSAlertDescription.DecodeError);
        }
        _preMasterSecret = _serverCredentials.decryptPreMasterSecret(java.util.Arrays.copyOfRange(body, 2, body.length));
    }

    public byte[] generatePremasterSecret()
    {
        byte[] preMasterSecret = _preMasterSecret;
        // The field is cleared on hand-out, so a second call returns null.
        _preMasterSecret = null;
        return preMasterSecret;
    }
}
