/*
 * regenerate makes a fresh RSA key through Crypto and turns its byte fields into JCA keys. Bouncy
 * Castle then signs an X.509 v3 certificate with SHA-256 with RSA, "CN=DTLS" as both subject and
 * issuer, and a random 8-byte serial. The constructor is private, so instances come only from
 * generateCertificate or clone. getIsExpiring compares the clock against the end time stored by
 * regenerate.
 */
package fm.icelink;

import java.math.BigInteger;

/**
 * A DTLS identity: an RSA key and a self-signed X.509 certificate for it, valid for 30 days.
 */
public class Certificate
{
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long Day = 24L * 60 * 60 * 1000;

    private RSAKey _key;
    public RSAKey getKey()
    {
        return _key;
    }

    private X509Certificate _x509;
    public X509Certificate toX509()
    {
        return _x509;
    }

    private boolean _autoRegenerate;
    public boolean getAutoRegenerate()
    {
        return _autoRegenerate;
    }

    /**
     * Epoch milliseconds, set to now plus 30 days by the last regenerate.
     */
    private long _notAfter;
    public boolean getIsExpiring()
    {
        // Less than a day left.
        return System.currentTimeMillis() > _notAfter - Day;
    }

    private Certificate()
    {
    }

    public static Certificate generateCertificate() throws Exception
    {
        Certificate certificate = new Certificate();
        certificate._autoRegenerate = true;
        certificate.regenerate();
        return certificate;
    }

    public void regenerate() throws Exception
    {
        RSAKey key = Crypto.createRsaKey();
        // Signum 1 reads the bytes as an unsigned magnitude, so a set high bit does not make the
        // value negative.
        BigInteger modulus = new BigInteger(1, key.getModulus());
        java.security.KeyFactory factory = java.security.KeyFactory.getInstance("RSA");
        java.security.PrivateKey privateKey = factory.generatePrivate(new java.security.spec.RSAPrivateKeySpec(modulus, new BigInteger(1, key.getPrivateExponent())));
        java.security.PublicKey publicKey = factory.generatePublic(new java.security.spec.RSAPublicKeySpec(modulus, new BigInteger(1, key.getPublicExponent())));
        org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=DTLS");
        long now = System.currentTimeMillis();
        // A day back in notBefore allows for the peer's clock being behind.
        byte[] der = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name, new BigInteger(1, Crypto.secureRandom(8)), new java.util.Date(now - Day), new java.util.Date(now + 30 * Day), name, publicKey)
            .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(privateKey)).getEncoded();
        // Key, certificate and end time are assigned only after the build succeeds, so an
        // exception leaves the previous identity in place.
        _x509 = new X509Certificate(der);
        _key = key;
        _notAfter = now + 30 * Day;
    }

    public Certificate clone()
    {
        // Shallow copy: the key and X.509 objects are shared with the original.
        Certificate certificate = new Certificate();
        certificate._key = _key;
        certificate._x509 = _x509;
        certificate._autoRegenerate = _autoRegenerate;
        certificate._notAfter = _notAfter;
        return certificate;
    }
}
