/*
 * Builds one RSA key pair before any test runs and reuses it. Each test checks a Crypto or
 * TLSRsaSigner result either against a fixed expected value or by a round trip through a
 * public-only copy of that key. The signature tests then alter one bit or the digest to show that
 * verification fails.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.BitAssistant;
import fm.Encoding;
import org.junit.BeforeClass;
import org.junit.Test;

// Crypto on known values: RFC 2202 HMAC-SHA1, RFC 3711 B.2 AES-CM keystream, RSA signatures and encryption.
public class CryptoTest
{
    /**
     * Created once in createKey and shared by every test; it holds both the private and the public
     * parts.
     */
    private static RSAKey _key;

    @BeforeClass
    public static void createKey()
    {
        _key = Crypto.createRsaKey();
    }

    @Test
    public void hmacSha1MatchesRfc2202()
    {
        byte[] mac = Crypto.getHmacSha1(Encoding.getUTF8().getBytes("Jefe"), Encoding.getUTF8().getBytes("what do ya want for nothing?"));
        assertArrayEquals(BitAssistant.getHexBytes("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"), mac);
    }

    @Test
    public void aesKeystreamMatchesRfc3711AndCutsLastBlock()
    {
        byte[] key = BitAssistant.getHexBytes("2B7E151628AED2A6ABF7158809CF4F3C");
        byte[] counter = BitAssistant.getHexBytes("F0F1F2F3F4F5F6F7F8F9FAFBFCFD0000");
        byte[] expected = BitAssistant.getHexBytes("E03EAD0935C95E80E166B16DD92B4EB4D23513162B02D0F72A43A2FE4A5F97AB41E95B3BB0A2E8DD477901E4");
        // 44 bytes is two full 16-byte blocks plus 12 bytes of a third, so the last block's
        // keystream must be cut short.
        assertArrayEquals(expected, Crypto.generateAESKeystream(key, 44, counter));
    }

    @Test
    public void rsaSignsMd5Sha1ThroughSignerAndRefusesChanges()
    {
        assertTrue(_key.hasPrivate());
        TLSRsaSigner signer = new TLSRsaSigner();
        byte[] digest = Crypto.getMd5Sha1Hash("server key exchange");
        byte[] signature = signer.generateRawSignature(_key, digest);
        // A raw RSA signature is as many bytes long as the modulus.
        assertEquals(_key.getModulus().length, signature.length);
        assertTrue(signer.isValidPublicKey(publicOnly()));
        assertTrue(signer.verifyRawSignature(signature, publicOnly(), digest));
        // Flipping the last bit must make verification fail. Flipping it back restores the
        // signature, so the next check tests only the changed digest.
        signature[signature.length - 1] ^= 1;
        assertFalse(signer.verifyRawSignature(signature, publicOnly(), digest));
        signature[signature.length - 1] ^= 1;
        assertFalse(signer.verifyRawSignature(signature, publicOnly(), Crypto.getMd5Sha1Hash("other")));
    }

    @Test
    public void rsaSignsSha256AndRefusesChangedSignature()
    {
        byte[] digest = Crypto.getSha256Hash("server key exchange");
        byte[] signature = Crypto.signRsaSha256(digest, _key);
        assertTrue(Crypto.verifyRsaSha256(digest, signature, publicOnly()));
        signature[0] ^= 1;
        assertFalse(Crypto.verifyRsaSha256(digest, signature, publicOnly()));
    }

    @Test
    public void rsaEncryptsWithPublicAndDecryptsWithPrivate()
    {
        byte[] secret = Crypto.secureRandom(48);
        byte[] encrypted = Crypto.encryptRsa(secret, publicOnly());
        // The ciphertext takes the modulus length even though the input is only 48 bytes.
        assertEquals(_key.getModulus().length, encrypted.length);
        assertArrayEquals(secret, Crypto.decryptRsa(encrypted, _key));
    }

    private static RSAKey publicOnly()
    {
        // Copies only the modulus and public exponent, so the copy cannot sign or decrypt; the
        // assertion below confirms it has no private part.
        RSAKey key = new RSAKey();
        key.setModulus(_key.getModulus());
        key.setPublicExponent(_key.getPublicExponent());
        assertFalse(key.hasPrivate());
        return key;
    }
}
