/*
 * Holds an RSA key as raw byte arrays, any of which may be missing. hasPublic checks that the
 * modulus and public exponent are set. hasPrivate also needs the private exponent, both primes,
 * both CRT exponents and the coefficient. The setters keep the arrays passed in without checking
 * lengths or consistency.
 */
package fm.icelink;

/**
 * RSA key parameters as unsigned big-endian byte arrays; the public half is modulus and public
 * exponent, the private half adds the private exponent and the CRT values.
 */
public class RSAKey extends AsymmetricKey
{
    private byte[] _modulus;
    private byte[] _publicExponent;
    private byte[] _privateExponent;
    /**
     * In the PKCS#1 naming: prime1 is p, prime2 is q, exponent1 is d mod (p-1), exponent2 is d mod
     * (q-1), and the coefficient is q^-1 mod p.
     */
    private byte[] _prime1;
    private byte[] _prime2;
    private byte[] _exponent1;
    private byte[] _exponent2;
    private byte[] _coefficient;

    public boolean hasPrivate()
    {
        // Requires the public half as well, so a key holding only private parts reports false from
        // both checks.
        return hasPublic() && _privateExponent != null && _prime1 != null && _prime2 != null
            && _exponent1 != null && _exponent2 != null && _coefficient != null;
    }

    public boolean hasPublic()
    {
        return _modulus != null && _publicExponent != null;
    }

    public byte[] getModulus() { return _modulus; }
    public void setModulus(byte[] value) { _modulus = value; }
    public byte[] getPublicExponent() { return _publicExponent; }
    public void setPublicExponent(byte[] value) { _publicExponent = value; }
    public byte[] getPrivateExponent() { return _privateExponent; }
    public void setPrivateExponent(byte[] value) { _privateExponent = value; }
    public byte[] getPrime1() { return _prime1; }
    public void setPrime1(byte[] value) { _prime1 = value; }
    public byte[] getPrime2() { return _prime2; }
    public void setPrime2(byte[] value) { _prime2 = value; }
    public byte[] getExponent1() { return _exponent1; }
    public void setExponent1(byte[] value) { _exponent1 = value; }
    public byte[] getExponent2() { return _exponent2; }
    public void setExponent2(byte[] value) { _exponent2 = value; }
    public byte[] getCoefficient() { return _coefficient; }
    public void setCoefficient(byte[] value) { _coefficient = value; }
}
