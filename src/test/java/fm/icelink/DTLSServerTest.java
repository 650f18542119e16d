/*
 * Feeds a DTLSServer the client-hello notifications in field order (version, cipher suites,
 * compression methods, then extensions) and afterwards reads the choices it made. Refusals are
 * expected as a TLSFatalAlert with a given alert description. In every case the server supports
 * SRTP protection profiles 1 and 2. A separate test round-trips use_srtp extension bytes and feeds
 * in malformed bodies.
 */
package fm.icelink;

import static org.junit.Assert.*;

import org.junit.Test;

// DTLSServer's negotiation as the DTLS handshake drives it, and TLSSrtpUtils' use_srtp encoding.
public class DTLSServerTest
{
    /**
     * Lets lambdas and method references that throw checked exceptions be passed to assertAlert.
     */
    interface Call
    {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws a TLSFatalAlert with the given description; any other
     * exception propagates and fails the test.
     */
    static void assertAlert(int description, Call call) throws Exception
    {
        try
        {
            call.run();
            fail("no alert");
        }
        catch (TLSFatalAlert alert)
        {
            assertEquals(description, alert.getAlertDescription());
        }
    }

    static TLSDictionary<byte[]> useSrtp(int... profiles) throws Exception
    {
        TLSDictionary<byte[]> extensions = new TLSDictionary<byte[]>();
        TLSSrtpUtils.addUseSrtpExtension(extensions, new TLSUseSrtpData(profiles, new byte[0]));
        return extensions;
    }

    static DTLSServer offer(TLSProtocolVersion version, int[] suites, int[] compressions, TLSDictionary<byte[]> extensions) throws Exception
    {
        DTLSServer server = new DTLSServer(null);
        server.setSupportedSrtpProtectionProfiles(new int[] { 1, 2 });
        server.notifyClientVersionReceived(version);
        server.notifyCipherSuitesReceived(suites);
        server.notifyCompressionMethodsReceived(compressions);
        server.processClientExtensions(extensions);
        return server;
    }

    @Test
    public void picksServerPreferencesAmongClientOffers() throws Exception
    {
        DTLSServer server = offer(TLSProtocolVersion.getDtls10(), new int[] { TLSCipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA, TLSCipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA },
            new int[] { 1, TLSCompressionMethod.Null }, useSrtp(6, 2, 1));
        // The client lists AES-256 first, yet AES-128 is chosen, so the server's own preference
        // order wins; Null is chosen although the client lists method 1 first.
        assertEquals(TLSCipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, server.getSelectedCipherSuite());
        assertEquals(TLSCompressionMethod.Null, server.getSelectedCompressionMethod());
        TLSUseSrtpData echoed = TLSSrtpUtils.getUseSrtpExtension(server.getServerExtensions());
        // Client profiles 6, 2 and 1 meet server profiles 1 and 2, and the echo carries exactly
        // one profile, 1, which is first in the server's list.
        assertArrayEquals(new int[] { 1 }, echoed.getProtectionProfiles());
        assertEquals(1, server.getSelectedSrtpProtectionProfile());
        // When no use_srtp extension is offered, the server sends no extensions and
        // getServerExtensions returns null.
        assertNull(offer(TLSProtocolVersion.getDtls10(), null, null, new TLSDictionary<byte[]>()).getServerExtensions());
    }

    @Test
    public void capsLaterVersionsAndRefusesEarlierOnes() throws Exception
    {
        // The DTLS 1.2 wire version bytes 254 and 253 are capped down to DTLS 1.0.
        assertEquals(TLSProtocolVersion.getDtls10(), offer(new TLSProtocolVersion(254, 253), null, null, null).getServerVersion());
        assertEquals(TLSProtocolVersion.getDtls10(), offer(TLSProtocolVersion.getDtls10(), null, null, null).getServerVersion());
        // The pre-RFC DTLS version 1.0 and TLS 1.1 are not DTLS 1.0 or later.
        assertAlert(TLSAlertDescription.ProtocolVersion, () -> offer(new TLSProtocolVersion(1, 0), null, null, null).getServerVersion());
        assertAlert(TLSAlertDescription.ProtocolVersion, () -> offer(new TLSProtocolVersion(3, 2), null, null, null).getServerVersion());
    }

    @Test
    public void refusesWhereNothingMatches() throws Exception
    {
        // Suite 0x0004, compression method 1 and profiles 5 and 6 share nothing with the server,
        // so each selection below fails.
        DTLSServer server = offer(TLSProtocolVersion.getDtls10(), new int[] { 0x0004 }, new int[] { 1 }, useSrtp(5, 6));
        assertAlert(TLSAlertDescription.HandshakeFailure, server::getSelectedCipherSuite);
        assertAlert(TLSAlertDescription.HandshakeFailure, server::getSelectedCompressionMethod);
        assertAlert(TLSAlertDescription.HandshakeFailure, server::getServerExtensions);
        // With no suite to select, building the cipher raises InternalError rather than
        // HandshakeFailure.
        assertAlert(TLSAlertDescription.InternalError, server::getCipher);
        // A client that signals missing secure renegotiation is refused even with a suite in common.
        DTLSServer insecure = offer(TLSProtocolVersion.getDtls10(), new int[] { TLSCipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA }, null, null);
        insecure.notifySecureRenegotiationReceived(false);
        assertAlert(TLSAlertDescription.HandshakeFailure, insecure::getSelectedCipherSuite);
        // signature_algorithms belongs to (D)TLS 1.2.
        TLSDictionary<byte[]> signatureAlgorithms = new TLSDictionary<byte[]>();
        // Key 13 is the signature_algorithms extension number; the body is a two-byte length of 2
        // followed by one hash and signature pair.
        signatureAlgorithms.set("13", new byte[] { 0, 2, 2, 1 });
        assertAlert(TLSAlertDescription.IllegalParameter, () -> offer(TLSProtocolVersion.getDtls10(), null, null, signatureAlgorithms));
        // The same extension is accepted when the client offers the DTLS 1.2 version bytes.
        offer(new TLSProtocolVersion(254, 253), null, null, signatureAlgorithms);
    }

    @Test
    public void useSrtpRoundTripsAndRefusesMalformedData() throws Exception
    {
        TLSUseSrtpData data = TLSSrtpUtils.readUseSrtpExtension(TLSSrtpUtils.createUseSrtpExtension(new TLSUseSrtpData(new int[] { 1, 5 }, new byte[] { 9, 8 })));
        assertArrayEquals(new int[] { 1, 5 }, data.getProtectionProfiles());
        assertArrayEquals(new byte[] { 9, 8 }, data.getMki());
        // Each body breaks the use_srtp layout of a two-byte profile-list length, two-byte
        // profiles and a length-prefixed MKI, and processing it must raise DecodeError.
        for (byte[] malformed : new byte[][] { { 0, 0, 0 }, { 0, 3, 0, 1, 0, 0 }, { 0, 2, 0, 1, 0, 7 } })
        {
            TLSDictionary<byte[]> extensions = new TLSDictionary<byte[]>();
            // Key 14 is the use_srtp extension number.
            extensions.set("14", malformed);
            assertAlert(TLSAlertDescription.DecodeError, () -> offer(TLSProtocolVersion.getDtls10(), null, null, extensions));
        }
    }
}
