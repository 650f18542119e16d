/*
 * Parses certificate bytes with the JDK's X.509 CertificateFactory and copies the RSA modulus and
 * public exponent into an RSAKey as unsigned big-endian bytes. It keeps the given bytes so that
 * fingerprints are hashed over that exact encoding.
 */
package fm.icelink;

/**
 * A DER-encoded X.509 certificate with its fingerprints and the subject's RSA public key.
 */
class X509Certificate
{
    private byte[] _bytes;
    public byte[] getBytes()
    {
        return _bytes;
    }

    private RSAKey _publicKey;
    public RSAKey getPublicKey()
    {
        return _publicKey;
    }

    public X509Certificate(byte[] bytes) throws Exception
    {
        java.security.cert.Certificate certificate = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(bytes));
        // The cast throws ClassCastException for a certificate whose key is not RSA.
        java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey)certificate.getPublicKey();
        _publicKey = new RSAKey();
        _publicKey.setModulus(unsigned(key.getModulus()));
        _publicKey.setPublicExponent(unsigned(key.getPublicExponent()));
        _bytes = bytes;
    }

    // Upper-case hex without separators.
    public String getSha1FingerprintString()
    {
        return java.util.HexFormat.of().withUpperCase().formatHex(Crypto.getSha1Hash(_bytes));
    }

    public String getSha256FingerprintString()
    {
        return java.util.HexFormat.of().withUpperCase().formatHex(Crypto.getSha256Hash(_bytes));
    }

    // The magnitude bytes, without the sign byte BigInteger adds.
    private static byte[] unsigned(java.math.BigInteger value)
    {
        byte[] bytes = value.toByteArray();
        // For example, 0x00 0x80 0x01 becomes 0x80 0x01, while a lone 0x00 stays as it is because
        // of the length check.
        return (bytes[0] == 0 && bytes.length > 1) ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
