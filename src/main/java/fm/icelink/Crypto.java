/*
 * Wraps standard Java crypto calls for the rest of the package: random bytes, AES-CBC without
 * padding, an AES counter keystream, RSA key generation, signing, verification and encryption, and
 * MD5, SHA-1, SHA-256 and HMAC digests. RSA keys move between methods as RSAKey objects holding
 * unsigned big-endian byte arrays. addPositive and removePositive convert those arrays to and from
 * BigInteger's signed two's-complement form, and getPrivateKey and getPublicKey rebuild JCA keys
 * from them. The MD5+SHA-1 signature path does raw modular exponentiation over a padded block
 * built here, while the SHA-1 and SHA-256 paths hand the work to Signature. Many failures are
 * caught and returned as 0, null, false or an empty array rather than thrown.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.Encoding;
import fm.Log;
import fm.NetworkBuffer;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static methods and no state, so calls need no ordering and share nothing between
 * them.
 */
public class Crypto {
    
    public static byte[] secureRandom(int length) {
        // A new SecureRandom is made on every call. A negative length throws
        // NegativeArraySizeException from the array allocation.
        SecureRandom sr = new SecureRandom();
        byte[] random = new byte[length];
        sr.nextBytes(random);
        return random;
    }
    
    public static Integer encryptAes128Cbc(byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
        return encryptAesCbc(128, key, iv, input, inputOffset, output, outputOffset, length);
    }
    
    public static Integer encryptAes256Cbc(byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
        return encryptAesCbc(256, key, iv, input, inputOffset, output, outputOffset, length);
    }    
    
    /**
     * Shared by both AES-CBC encrypt wrappers. keySize is only checked against the three allowed
     * values. The AES variant actually used follows from key.length, which SecretKeySpec and
     * Cipher.init check.
     */
    private static Integer encryptAesCbc(int keySize, byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
        
        if (keySize != 128 && keySize != 192 && keySize != 256) {
            throw new Exception("Invalid key size.");
        }

        // With NoPadding the cipher only accepts whole 16-byte blocks, so a bad length is rejected
        // up front and thrown to the caller rather than logged.
        if (length % 16 != 0) {
            throw new Exception("Data length must be a multiple of 16.");
        }

        try {
            
            SecretKey sk = new SecretKeySpec(key, "AES");
            IvParameterSpec ips = new IvParameterSpec(iv);

            // "NoPadding" means the output is exactly length bytes. For example, 32 input bytes
            // give 32 output bytes written from outputOffset, and the return value is 32.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sk, ips);
            return cipher.doFinal(input, inputOffset, length, output, outputOffset);
            
        }
        catch (Exception ex) {
            // Cipher failures, such as a key that is not 16, 24 or 32 bytes, an IV that is not 16
            // bytes, or an output array too short, are logged and reported as 0 bytes written.
            Log.error("Could not encrypt data with AES.", ex);
        }
        
        return 0;
        
    }
    
    public static int decryptAes128Cbc(byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
        return decryptAesCbc(128, key, iv, input, inputOffset, output, outputOffset, length);
    }
    
    public static int decryptAes256Cbc(byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
        return decryptAesCbc(256, key, iv, input, inputOffset, output, outputOffset, length);
    }
    
    /**
     * Mirrors encryptAesCbc with the same checks and the same 0 on cipher failure. Because no
     * padding is stripped, the returned count always equals length on success.
     */
    private static int decryptAesCbc(int keySize, byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
        
        if (keySize != 128 && keySize != 192 && keySize != 256) {
            throw new Exception("Invalid key size.");
        }
        
        if (length % 16 != 0) {
            throw new Exception("Data length must be a multiple of 16.");
        }
        
        try {
            
            SecretKey sk = new SecretKeySpec(key, "AES");
            IvParameterSpec ips = new IvParameterSpec(iv);
            
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sk, ips);
            return cipher.doFinal(input, inputOffset, length, output, outputOffset);
            
        }
        catch (Exception ex) {
            Log.error("Could not decrypt data with AES.", ex);
        }
        
        return 0;
        
    }
    
    /**
     * Generates a 1024-bit pair and exports every CRT component, so the private side can later be
     * rebuilt by getPrivateKey. On any failure it logs and returns null, so callers must check for
     * null.
     */
    public static RSAKey createRsaKey() {
        
        try {
            
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);
            KeyPair key = kpg.genKeyPair();
            
            PrivateKey privateKey = key.getPrivate();
            PublicKey publicKey = key.getPublic();
            
            KeyFactory kf = KeyFactory.getInstance("RSA");            
            
            // KeyFactory turns the opaque JCA keys into specs whose BigInteger fields expose the
            // modulus, the exponents, the primes and the CRT coefficient.
            RSAPublicKeySpec publicSpec = kf.getKeySpec(publicKey, RSAPublicKeySpec.class);
            RSAPrivateCrtKeySpec privateSpec = kf.getKeySpec(privateKey, RSAPrivateCrtKeySpec.class);
            
            RSAKey rsaKey = new RSAKey();
            // toByteArray can add a sign byte. For a 1024-bit modulus with its top bit set it
            // returns 129 bytes, and removePositive trims that to 128.
            rsaKey.setModulus(removePositive(publicSpec.getModulus().toByteArray()));
            rsaKey.setPublicExponent(removePositive(publicSpec.getPublicExponent().toByteArray()));
            rsaKey.setPrivateExponent(removePositive(privateSpec.getPrivateExponent().toByteArray()));
            rsaKey.setPrime1(removePositive(privateSpec.getPrimeP().toByteArray()));
            rsaKey.setPrime2(removePositive(privateSpec.getPrimeQ().toByteArray()));
            rsaKey.setExponent1(removePositive(privateSpec.getPrimeExponentP().toByteArray()));
            rsaKey.setExponent2(removePositive(privateSpec.getPrimeExponentQ().toByteArray()));
            rsaKey.setCoefficient(removePositive(privateSpec.getCrtCoefficient().toByteArray()));
            
            return rsaKey;
            
        }
        catch (Exception ex) {
            Log.error("Could not generate RSA key.", ex);
        }
        
        return null;
        
    }
    
    /**
     * Reverses createRsaKey. Each stored array gets a zero prefix where needed so no component is
     * read as negative. Any exception is thrown to the caller, and each public caller catches it.
     */
    private static PrivateKey getPrivateKey(RSAKey key) throws Exception {
        
        RSAPrivateCrtKeySpec privateSpec = new RSAPrivateCrtKeySpec(
                new BigInteger(addPositive(key.getModulus())),
                new BigInteger(addPositive(key.getPublicExponent())),
                new BigInteger(addPositive(key.getPrivateExponent())),
                new BigInteger(addPositive(key.getPrime1())),
                new BigInteger(addPositive(key.getPrime2())),
                new BigInteger(addPositive(key.getExponent1())),
                new BigInteger(addPositive(key.getExponent2())),
                new BigInteger(addPositive(key.getCoefficient())));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePrivate(privateSpec);
        
    }
    
    private static PublicKey getPublicKey(RSAKey key) throws Exception {
        
        RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(
                new BigInteger(addPositive(key.getModulus())),
                new BigInteger(addPositive(key.getPublicExponent())));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(publicSpec);
        
    }
    
    /**
     * Builds a block-type-1 layout: 0x00, 0x01, a run of 0xFF, 0x00, then the hash. For
     * paddedLength 128 and a 36-byte hash, bytes 2 to 90 are 0xFF (89 bytes), byte 91 is 0, and
     * bytes 92 to 127 hold the hash.
     */
    private static byte[] padHash(byte[] hash, int paddedLength) {
        
        int hashLength = hash.length;
        byte[] paddedHash = new byte[paddedLength];
        NetworkBuffer.write8(0, paddedHash, 0);
        NetworkBuffer.write8(1, paddedHash, 1);
        for (int i = 2; i < paddedHash.length - hashLength - 1; i++) {
            NetworkBuffer.write8(255, paddedHash, i);
        }
        NetworkBuffer.write8(0, paddedHash, paddedHash.length - hashLength - 1);
        BitAssistant.copy(hash, 0, paddedHash, paddedHash.length - hashLength, hashLength);
        return paddedHash;
        
    }
    
    /**
     * Accepts paddedLength bytes starting with 0x00, or paddedLength - 1 bytes, because
     * BigInteger.toByteArray drops the leading zero. A 128-byte modulus usually gives a 127-byte
     * array that starts at 0x01. The hash bytes themselves are compared by the caller.
     */
    private static boolean verifyPaddedHash(byte[] paddedHash, int hashLength, int paddedLength) {
        
        int offset = 0;
        if (paddedHash.length == paddedLength) {
            if ((NetworkBuffer.read8(paddedHash, offset++) & 0xff) != 0) {
                return false;
            }
        }
        else if (paddedHash.length != paddedLength - 1) {
            return false;
        }
        if ((NetworkBuffer.read8(paddedHash, offset++) & 0xff) != 1) {
            return false;
        }
        for (int i = offset; i < paddedHash.length - hashLength - 1; i++) {
            if ((NetworkBuffer.read8(paddedHash, i) & 0xff) != 255) {
                return false;
            }
        }
        if ((NetworkBuffer.read8(paddedHash, paddedHash.length - hashLength - 1) & 0xff) != 0) {
            return false;
        }
        return true;
        
    }
    
    // Prepends a zero byte when needed so BigInteger treats the value as positive.
    private static byte[] addPositive(byte[] value) {
        
        // An empty array also falls through, giving {0}, which BigInteger reads as zero.
        if (value.length > 0) {
            if ((value[0] & 0x80) == 0) {
                return value;
            }
        }
        
        // For example {0x80} becomes {0x00, 0x80}, read as 128 rather than -128.
        byte[] pos = new byte[value.length + 1];
        pos[0] = 0;
        BitAssistant.copy(value, 0, pos, 1, value.length);
        return pos;
        
    }
    
    // Strips the leading sign byte that BigInteger.toByteArray adds.
    private static byte[] removePositive(byte[] value) {
        
        // A zero is dropped only when the length is odd. So 129 bytes with a sign byte become 128,
        // while an even-length array starting with 0 is kept. A public exponent of 65537 gives
        // {0x01, 0x00, 0x01}: the length is odd, but the first byte is 1, so it is unchanged.
        if (value.length % 2 == 1 && value[0] == 0) {
            return BitAssistant.subArray(value, 1);
        }
        
        return value;
        
    }
    
    /**
     * Signs a 36-byte MD5+SHA-1 digest by padding it to the modulus length and raising it to the
     * private exponent directly, without a hash OID or a JCA Signature. Nothing here is caught, so
     * a malformed key throws.
     */
    public static byte[] signRsaMd5Sha1(byte[] md5sha1, RSAKey privateKey) {
        
        byte[] md5sha1Padded = padHash(md5sha1, privateKey.getModulus().length);
        BigInteger input = new BigInteger(addPositive(md5sha1Padded));
        BigInteger output = input.modPow(
                new BigInteger(addPositive(privateKey.getPrivateExponent())),
                new BigInteger(addPositive(privateKey.getModulus())));
        // A signature is as long as the modulus (RFC 3447 I2OSP), so it is left-padded with zeros.
        byte[] value = removePositive(output.toByteArray());
        // If the result is shorter than the modulus, for example 126 bytes against 128, two zero
        // bytes are placed in front so the signature length is fixed.
        byte[] signature = new byte[Math.max(value.length, privateKey.getModulus().length)];
        BitAssistant.copy(value, 0, signature, signature.length - value.length, value.length);
        return signature;
    
    }    
    
    /**
     * Undoes the signature with the public exponent, compares the trailing bytes with md5sha1,
     * then checks the padding in front of them.
     */
    public static boolean verifyRsaMd5Sha1(byte[] md5sha1, byte[] signature, RSAKey publicKey) {
        
        BigInteger input = new BigInteger(addPositive(signature));
        BigInteger output = input.modPow(
                new BigInteger(addPositive(publicKey.getPublicExponent())),
                new BigInteger(addPositive(publicKey.getModulus())));
        
        // For a valid signature the recovered block starts 0x00 0x01, so toByteArray returns
        // modulus length - 1 bytes beginning with 0x01. The odd-length rule in removePositive
        // leaves that array as it is.
        byte[] md5sha1Padded = removePositive(output.toByteArray());
        
        // The hash must sit in the last md5sha1.length bytes, exactly where padHash placed it.
        if (!BitAssistant.sequencesAreEqual(md5sha1, 0, md5sha1Padded, md5sha1Padded.length - md5sha1.length, md5sha1.length)) {
            return false;
        }
        
        return verifyPaddedHash(md5sha1Padded, md5sha1.length, publicKey.getModulus().length);
        
    }    
    
    /**
     * Signature hashes whatever it is given, so the result covers a SHA-1 digest of the bytes
     * passed in as sha1. Any failure gives an empty array, which is not logged.
     */
    public static byte[] signRsaSha1(byte[] sha1, RSAKey privateKey) {
        
        try {
            
            PrivateKey pk = getPrivateKey(privateKey);
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(pk);
            s.update(sha1);
            return s.sign();
            
        }
        catch (Exception ex) {
            return new byte[0];
        }
        
    }
    
    /**
     * Uses the same hashing as signRsaSha1, so it only matches signatures made by that method over
     * the same bytes. Exceptions, including a bad key, become false.
     */
    public static boolean verifyRsaSha1(byte[] sha1, byte[] signature, RSAKey publicKey) {
        
        try {
            
            PublicKey pk = getPublicKey(publicKey);
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(pk);
            s.update(sha1);
            return s.verify(signature);
            
        }
        catch (Exception ex) {
            return false;
        }
        
    }
    
    /**
     * Works like signRsaSha1 but with SHA-256, so the signed digest is SHA-256 of the sha256
     * argument bytes.
     */
    public static byte[] signRsaSha256(byte[] sha256, RSAKey privateKey) {
        
        try {
            
            PrivateKey pk = getPrivateKey(privateKey);
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(pk);
            s.update(sha256);
            return s.sign();
            
        }
        catch (Exception ex) {
            return new byte[0];
        }
        
    }
    
    /**
     * Counterpart of signRsaSha256. Every failure reads as a non-matching signature.
     */
    public static boolean verifyRsaSha256(byte[] sha256, byte[] signature, RSAKey publicKey) {
        
        try {
            
            PublicKey pk = getPublicKey(publicKey);
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(pk);
            s.update(sha256);
            return s.verify(signature);
            
        }
        catch (Exception ex) {
            return false;
        }
        
    }
    
    /**
     * PKCS#1 v1.5 padding limits input to the modulus length minus 11 bytes, which is 117 bytes
     * for the 1024-bit keys made here. Longer input makes doFinal throw, and the method then
     * returns an empty array.
     */
    public static byte[] encryptRsa(byte[] b, RSAKey publicKey) {
        
        try {
            
            PublicKey pk = getPublicKey(publicKey);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pk);
            return cipher.doFinal(b);
            
        } 
        catch (Exception ex) {
            return new byte[0];
        }
        
    }
    
    /**
     * Padding errors and wrong keys surface as an empty array, the same result an empty plaintext
     * would give.
     */
    public static byte[] decryptRsa(byte[] b, RSAKey privateKey) {
        
        try {
            
            PrivateKey pk = getPrivateKey(privateKey);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pk);
            return cipher.doFinal(b);
            
        } 
        catch (Exception ex) {
            return new byte[0];
        }
        
    }
    
    public static byte[] getMd5Hash(String s) {
        // Text is hashed as its UTF-8 bytes, as are the other String overloads below.
        return getMd5Hash(Encoding.getUTF8().getBytes(s));
    }
    
    /**
     * Returns 16 bytes. The empty array is only reached if the algorithm lookup or digest throws.
     */
    public static byte[] getMd5Hash(byte[] b) {
        
        try {
            
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(b);
            
        }
        catch (Exception ex) {
        }
        
        return new byte[0];
        
    }
    
    public static byte[] getSha1Hash(String s) {
        return getSha1Hash(Encoding.getUTF8().getBytes(s));
    }
    
    /**
     * Returns 20 bytes, or an empty array if the lookup fails.
     */
    public static byte[] getSha1Hash(byte[] b) {
        
        try {
            
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return sha1.digest(b);
            
        }
        catch (Exception ex) {
        }
        
        return new byte[0];
        
    }
    
    public static byte[] getMd5Sha1Hash(String s) {
        return getMd5Sha1Hash(Encoding.getUTF8().getBytes(s));
    }
    
    /**
     * Produces a 36-byte value: MD5 in bytes 0 to 15 and SHA-1 in bytes 16 to 35. This is the
     * input signRsaMd5Sha1 and verifyRsaMd5Sha1 expect.
     */
    public static byte[] getMd5Sha1Hash(byte[] b) {
        
        byte[] md5 = getMd5Hash(b);
        byte[] sha1 = getSha1Hash(b);
        byte[] hash = new byte[36];
        BitAssistant.copy(md5, 0, hash, 0, 16);
        BitAssistant.copy(sha1, 0, hash, 16, 20);
        return hash;
        
    }
    
    public static byte[] getSha256Hash(String s) {
        return getSha256Hash(Encoding.getUTF8().getBytes(s));
    }
    
    /**
     * Returns 32 bytes, or an empty array if the lookup fails.
     */
    public static byte[] getSha256Hash(byte[] b) {
        
        try {
            
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            return sha256.digest(b);
            
        }
        catch (Exception ex) {
        }
        
        return new byte[0];
        
    }    
    
    /**
     * SecretKeySpec rejects an empty or null key inside the try, so such keys give an empty array
     * instead of an exception.
     */
    public static byte[] getHmacMd5(byte[] key, byte[] buffer) {
        
        try {
        
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(buffer);
        
        }
        catch (Exception ex) {
            return new byte[0];
        }
        
    }
   
    /**
     * Returns a 20-byte MAC. Failures are handled the same way as in getHmacMd5.
     */
    public static byte[] getHmacSha1(byte[] key, byte[] buffer) {
        
        try {
        
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(buffer);
        
        }
        catch (Exception ex) {
            return new byte[0];
        }
        
    }
   
    // Increments the big-endian 16-bit block counter held in the last two bytes.
    private static void incrementCounter(byte[] counter) {
        // Only bytes 14 and 15 change, so the first 14 bytes of the counter block stay fixed
        // across the whole keystream. The array is changed in place and must be at least 16 bytes
        // long.
        int count = BitAssistant.toIntegerFromShortNetwork(counter, 14);
        byte[] countBytes = BitAssistant.getShortBytesFromIntegerNetwork(count + 1);
        counter[14] = countBytes[0];
        counter[15] = countBytes[1];
    }
    
    /**
     * Produces counter-mode keystream: each 16-byte counter block is encrypted with AES-ECB and
     * appended, then the counter is advanced. The caller's counter array is left advanced by one
     * step per block produced.
     */
    public static byte[] generateAESKeystream(byte[] key, Integer length, byte[] counter) {
        
        byte[] output = new byte[length];
        for (int i = 0; i < output.length; i++) {
            output[i] = 0;
        }

        try {

            // ECB with no padding encrypts the single counter block as is. update is enough
            // because every call feeds exactly one full block.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            
            // The last block is cut to fit a length that isn't a multiple of 16.
            byte[] block = new byte[16];
            // For length 40 the loop runs at i = 0, 16 and 32, copying 16, 16 and 8 bytes and
            // advancing the counter three times. A length of 0 skips the loop, returns an empty
            // array and leaves the counter as it was.
            for (int i = 0; i < length; i += 16) {
                cipher.update(counter, 0, 16, block, 0);
                BitAssistant.copy(block, 0, output, i, Math.min(16, length - i));
                incrementCounter(counter);
            }

        } catch (Exception ex) {
            // A failure partway through still leaves the counter advanced for the blocks already
            // made, and the caller gets an empty array.
            return new byte[0];
        }

        return output;

    }
    
}
