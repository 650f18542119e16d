/*
 * Shared helpers for the handshake and record layers. Decoders call assertEmpty after reading to
 * reject trailing bytes, and getSignatureAlgorithmsExtension reads signature_algorithms from a
 * parsed extensions map. prf combines two HMAC expansions from pHash. calculateMasterSecret turns
 * the premaster secret into the 48-byte master secret, and calculateKeyBlock expands that secret
 * into the key block that TLSCipherFactory slices.
 */
package fm.icelink;

import fm.ByteInputStream;
import fm.IntegerExtensions;
import fm.NetworkBuffer;

/**
 * Static helpers of the protocol: decoding checks, the signature_algorithms extension, and the
 * TLS 1.0/1.1 PRF with the master secret and key block derived from it (RFC 4346, 5 and 6.3).
 */
class TLSProtocol
{
    public static void assertEmpty(ByteInputStream input) throws Exception
    {
        if (input.available() > 0)
        {
            throw new TLSFatalAlert(TLSAlertDescription.DecodeError);
        }
    }

    /**
     * A null array contains nothing, so this returns false.
     */
    public static boolean arrayContains(int[] array, int value)
    {
        if (array != null)
        {
            for (int item : array)
            {
                if (item == value)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static byte[] concat(byte[] a, byte[] b)
    {
        byte[] result = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static TLSSignatureAndHashAlgorithm[] getSignatureAlgorithmsExtension(TLSDictionary<byte[]> extensions) throws Exception
    {
        // signature_algorithms extension type (RFC 5246, 7.4.1.4.1)
        byte[] extensionData = extensions.get(IntegerExtensions.toString(13));
        if (extensionData == null)
        {
            return null;
        }
        ByteInputStream input = new ByteInputStream(extensionData);
        // The data starts with a 16-bit byte count of 2-byte entries, so a count of 6 yields three
        // algorithms; an odd count or one below 2 is a DecodeError.
        int length = NetworkBuffer.read16(input);
        if (length < 2 || (length & 1) != 0)
        {
            throw new TLSFatalAlert(TLSAlertDescription.DecodeError);
        }
        TLSSignatureAndHashAlgorithm[] algorithms = new TLSSignatureAndHashAlgorithm[length / 2];
        for (int i = 0; i < algorithms.length; i++)
        {
            algorithms[i] = TLSSignatureAndHashAlgorithm.readFrom(input);
        }
        // Bytes left after the counted entries mean the outer and inner lengths disagree.
        assertEmpty(input);
        return algorithms;
    }

    public static boolean isSignatureAlgorithmsExtensionAllowed(TLSProtocolVersion clientVersion)
    {
        // Only (D)TLS 1.2 and later know the extension.
        TLSProtocolVersion v12 = clientVersion.isDtls() ? new TLSProtocolVersion(0xFE, 0xFD) : new TLSProtocolVersion(3, 3);
        // Comparisons never cross families. TLS 1.1 (3.2) against 3.3 gives diff -1 and so false.
        // DTLS 1.0 (254.255) against 254.253 gives diff 2, which the DTLS rule also rejects.
        return v12.isEqualOrEarlierVersionOf(clientVersion);
    }

    public static byte[] prf(byte[] secret, String label, byte[] seed, int length)
    {
        // P_MD5 over the first half of the secret XOR P_SHA-1 over the second; odd lengths share a byte.
        byte[] labelSeed = concat(label.getBytes(java.nio.charset.StandardCharsets.US_ASCII), seed);
        // Rounding up makes the two halves overlap by one byte when the length is odd; a 48-byte
        // secret splits into bytes 0-23 and 24-47.
        int half = (secret.length + 1) / 2;
        byte[] result = pHash(true, java.util.Arrays.copyOfRange(secret, 0, half), labelSeed, length);
        byte[] sha1 = pHash(false, java.util.Arrays.copyOfRange(secret, secret.length - half, secret.length), labelSeed, length);
        for (int i = 0; i < length; i++)
        {
            result[i] ^= sha1[i];
        }
        return result;
    }

    private static byte[] pHash(boolean md5, byte[] secret, byte[] seed, int length)
    {
        byte[] output = new byte[length];
        byte[] a = seed;
        // A(1) is the HMAC of the seed and each later A the HMAC of the previous one; each output
        // block is the HMAC of A plus seed. The last block is cut short, so 40 bytes from MD5 take
        // 16, 16 and 8.
        for (int offset = 0; offset < length; )
        {
            a = md5 ? Crypto.getHmacMd5(secret, a) : Crypto.getHmacSha1(secret, a);
            byte[] block = md5 ? Crypto.getHmacMd5(secret, concat(a, seed)) : Crypto.getHmacSha1(secret, concat(a, seed));
            int count = Math.min(block.length, length - offset);
            System.arraycopy(block, 0, output, offset, count);
            offset += count;
        }
        return output;
    }

    public static byte[] calculateMasterSecret(TLSContext context, byte[] preMasterSecret)
    {
        TLSSecurityParameters sp = context.getSecurityParameters();
        return prf(preMasterSecret, "master secret", concat(sp.getClientRandom(), sp.getServerRandom()), 48);
    }

    public static byte[] calculateKeyBlock(TLSContext context, int length)
    {
        TLSSecurityParameters sp = context.getSecurityParameters();
        // The master secret's seed puts the client random first, but the key block's seed puts the
        // server random first.
        return prf(sp.getMasterSecret(), "key expansion", concat(sp.getServerRandom(), sp.getClientRandom()), length);
    }
}
