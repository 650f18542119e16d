/*
 * Exercises the TLS and DTLS building blocks against one RSA certificate that is generated before
 * the tests and shared by all of them. chain() wraps that certificate as a one-element chain.
 * session() builds a server and a client TLSContext over one TLSSecurityParameters, so key
 * material derived from it matches on both sides. The tests cover fingerprints and chain parsing,
 * signing and verification, the PRF output, the RSA premaster exchange, and record encryption and
 * MAC checks between the two contexts.
 */
package fm.icelink;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Certificates, signing credentials, the PRF, the RSA key exchange and the record cipher.
public class TLSTest
{
    /**
     * Set once in generate() before any test runs; every helper and test reads it, and it is never
     * replaced between tests.
     */
    private static Certificate _certificate;

    @BeforeClass
    public static void generate() throws Exception
    {
        _certificate = Certificate.generateCertificate();
    }

    static TLSCertificate chain() throws Exception
    {
        TLSCertificate chain = new TLSCertificate();
        // Each call builds a fresh chain holding only the generated certificate in X.509 form.
        chain.setCertificates(new X509Certificate[] { _certificate.toX509() });
        return chain;
    }

    // A server and a client context of one session.
    static TLSContext[] session(byte[] masterSecret)
    {
        // Both contexts receive this same parameters object, so the randoms and the master secret
        // are the same on each side.
        TLSSecurityParameters sp = new TLSSecurityParameters();
        sp.setClientRandom(TLSPeer.createRandomBlock());
        sp.setServerRandom(TLSPeer.createRandomBlock());
        sp.setMasterSecret(masterSecret);
        // Only the server context is given the certificate; the client's is null, because the
        // client gets the key from the chain instead.
        TLSContext[] contexts = { new TLSServerContext(sp, _certificate), new TLSContext(sp, null) };
        for (TLSContext context : contexts)
        {
            // Client and server versions are both DTLS 1.0 in both contexts, so any
            // version-dependent code takes the same branch on each side.
            context.setClientVersion(TLSProtocolVersion.getDtls10());
            context.setServerVersion(TLSProtocolVersion.getDtls10());
        }
        return contexts;
    }

    @Test
    public void certificateFingerprintIsSha256OfDerAndParsesToItsKey() throws Exception
    {
        byte[] der = _certificate.toX509().getBytes();
        // The SHA-256 string is lowercased before the comparison, so its case is not fixed; the
        // SHA-1 string must be upper-case hex exactly as given.
        assertEquals(java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(der)),
            _certificate.toX509().getSha256FingerprintString().toLowerCase());
        assertEquals(java.util.HexFormat.of().withUpperCase().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(der)), _certificate.toX509().getSha1FingerprintString());
        assertFalse(_certificate.getIsExpiring());
        // Encoding and then parsing must give back identical DER and the same RSA modulus and
        // public exponent.
        X509Certificate parsed = TLSCertificate.parse(chain().encode()).getCertificates()[0];
        assertArrayEquals(der, parsed.getBytes());
        assertArrayEquals(_certificate.getKey().getModulus(), parsed.getPublicKey().getModulus());
        assertArrayEquals(_certificate.getKey().getPublicExponent(), parsed.getPublicKey().getPublicExponent());
        // The encoded chain cut to 40 bytes must raise a DecodeError fatal alert rather than
        // return a partial chain.
        byte[] truncated = java.util.Arrays.copyOf(chain().encode(), 40);
        try
        {
            TLSCertificate.parse(truncated);
            fail();
        }
        catch (TLSFatalAlert alert)
        {
            assertEquals(TLSAlertDescription.DecodeError, alert.getAlertDescription());
        }
    }

    @Test
    public void signerCredentialsSignAndRsaSignerVerifies() throws Exception
    {
        // Signing credentials pair the chain with the private key; the context is the client side
        // of a throwaway session.
        TLSSignerCredentials credentials = new TLSSignerCredentials(session(new byte[48])[1], chain(), _certificate.getKey());
        // A combined MD5/SHA-1 hash of a fixed string is signed in place of a handshake digest.
        byte[] digest = Crypto.getMd5Sha1Hash("handshake messages");
        byte[] signature = credentials.generateCertificateSignature(digest);
        // The verifying key is taken from the parsed chain, as a peer would obtain it.
        RSAKey peerKey = TLSCertificate.parse(chain().encode()).getCertificates()[0].getPublicKey();
        assertTrue(new TLSRsaSigner().verifyRawSignature(signature, peerKey, digest));
        // One flipped bit in the digest must make the same signature fail verification.
        digest[0] ^= 1;
        assertFalse(new TLSRsaSigner().verifyRawSignature(signature, peerKey, digest));
    }

    @Test
    public void prfMatchesTls10TestVector()
    {
        // A 48-byte secret of 0xAB, a 64-byte seed of 0xCD and the label give 104 bytes of output,
        // compared here as 208 hex characters.
        byte[] secret = new byte[48];
        byte[] seed = new byte[64];
        java.util.Arrays.fill(secret, (byte)0xAB);
        java.util.Arrays.fill(seed, (byte)0xCD);
        assertEquals("d3d4d1e349b5d515044666d51de32bab258cb521b6b053463e354832fd976754443bcf9a296519bc289abcbc1187e4eb"
            + "d31e602353776c408aafb74cbc85eff69255f9788faa184cbb957a9819d84a5d7eb006eb459d3ae8de9810454b8b2d8f1afbc655a8c9a013",
            java.util.HexFormat.of().formatHex(TLSProtocol.prf(secret, "PRF Testvector", seed, 104)));
    }

    @Test
    public void rsaKeyExchangeAgreesOnPremasterAndHidesBadOnes() throws Exception
    {
        // No master secret is needed, because this exchange only produces the premaster secret.
        TLSContext[] contexts = session(null);
        TLSKeyExchange client = new TLSRsaKeyExchange(contexts[1], null);
        // The client takes the server's public key from the chain and encrypts its premaster
        // secret into body.
        client.processServerCertificate(chain());
        byte[] body = client.generateClientKeyExchange();
        byte[] clientSecret = client.generatePremasterSecret();
        TLSKeyExchange server = new TLSRsaKeyExchange(contexts[0], null);
        // The server decrypts body with the private key held by its encryption credentials.
        server.processServerCredentials(new TLSEncryptionCredentials(contexts[0], chain(), _certificate.getKey()));
        server.processClientKeyExchange(body);
        assertArrayEquals(clientSecret, server.generatePremasterSecret());
        assertEquals(48, clientSecret.length);
        // A damaged secret goes on as a random one rather than an alert (RFC 4346, 7.4.7.1).
        body[body.length - 1] ^= 1;
        // The same server object processes a damaged body; it raises no exception, but the
        // premaster secret it now yields is 48 bytes that differ from the client's.
        server.processClientKeyExchange(body);
        byte[] serverSecret = server.generatePremasterSecret();
        assertEquals(48, serverSecret.length);
        assertFalse(java.util.Arrays.equals(clientSecret, serverSecret));
    }

    @Test
    public void cipherProtectsRecordsBetweenTheTwoEnds() throws Exception
    {
        // The master secret is computed from a separate session's context and a random premaster,
        // then handed to a new pair of contexts; all that matters here is that both contexts hold
        // the same value.
        TLSContext[] contexts = session(TLSProtocol.calculateMasterSecret(session(null)[0], Crypto.secureRandom(48)));
        // The same checks run for encryption codes 8 and 9; code 7 is refused at the end.
        for (int encryption : new int[] { 8, 9 })
        {
            TLSCipher server = new TLSCipherFactory().createCipher(contexts[0], encryption, 2);
            TLSCipher client = new TLSCipherFactory().createCipher(contexts[1], encryption, 2);
            byte[] data = "application data".getBytes();
            // (1 << 48) | 5 needs more than 48 bits, as a DTLS epoch of 1 with sequence number 5
            // would, so the high part of the sequence value is exercised.
            long seqNo = (1L << 48) | 5;
            byte[] record = server.encodePlaintext(seqNo, 23, data, 0, data.length);
            // The record length is a whole multiple of 16, as padding to a 16-byte block leaves
            // it.
            assertEquals(0, record.length % 16);
            assertArrayEquals(data, client.decodeCiphertext(seqNo, 23, record, 0, record.length));
            // Encoding the same data with the same sequence number again gives a different record,
            // so the output is not fixed by these inputs alone.
            assertFalse(java.util.Arrays.equals(record, server.encodePlaintext(seqNo, 23, data, 0, data.length)));
            // A record read as another sequence number or type, changed, or sent back to its sender fails.
            byte[] changed = record.clone();
            // Flipping byte 20 alters the record body.
            changed[20] ^= 1;
            // Each row gives cipher, sequence number, content type and record: a wrong sequence
            // number, type 22 instead of 23, a changed byte, and the server decoding a record it
            // wrote for the client. Every row must end in BadRecordMac.
            for (Object[] bad : new Object[][] { { client, seqNo + 1, 23, record }, { client, seqNo, 22, record }, { client, seqNo, 23, changed }, { server, seqNo, 23, record } })
            {
                try
                {
                    byte[] r = (byte[])bad[3];
                    ((TLSCipher)bad[0]).decodeCiphertext((Long)bad[1], (Integer)bad[2], r, 0, r.length);
                    fail();
                }
                catch (TLSFatalAlert alert)
                {
                    assertEquals(TLSAlertDescription.BadRecordMac, alert.getAlertDescription());
                }
            }
        }
        try
        {
            // The factory does not accept code 7 and reports an InternalError alert.
            new TLSCipherFactory().createCipher(contexts[0], 7, 2);
            fail();
        }
        catch (TLSFatalAlert alert)
        {
            assertEquals(TLSAlertDescription.InternalError, alert.getAlertDescription());
        }
    }
}
