/*
 * Abstract contract for raw signatures over a combined MD5 and SHA-1 hash, plus a check that a
 * public key fits the signer.
 */
package fm.icelink;

abstract class TLSSigner
{
    protected TLSSigner()
    {
    }

    public abstract byte[] generateRawSignature(AsymmetricKey privateKey, byte[] md5andsha1);
    public abstract boolean isValidPublicKey(AsymmetricKey publicKey);
    public abstract boolean verifyRawSignature(byte[] sig, AsymmetricKey publicKey, byte[] md5andsha1);
}
