/*
 * RSA signer: signs and verifies a combined MD5 and SHA-1 hash through Crypto's RSA routines,
 * casting the key to RSAKey first.
 */
package fm.icelink;

import fm.Global;

class TLSRsaSigner extends TLSSigner
{
    public byte[] generateRawSignature(AsymmetricKey privateKey, byte[] md5andsha1)
    {
        return Crypto.signRsaMd5Sha1(md5andsha1, Global.tryCast(privateKey, RSAKey.class));
    }

    public boolean isValidPublicKey(AsymmetricKey publicKey)
    {
        // Accepts only RSA keys that carry a public part.
        return (publicKey instanceof RSAKey) && publicKey.hasPublic();
    }

    public boolean verifyRawSignature(byte[] sig, AsymmetricKey publicKey, byte[] md5andsha1)
    {
        return Crypto.verifyRsaMd5Sha1(md5andsha1, sig, Global.tryCast(publicKey, RSAKey.class));
    }
}
