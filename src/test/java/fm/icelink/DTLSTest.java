/*
 * Tests the DTLS handshake by running both ends in one process over two in-memory transports, then
 * checking the chosen SRTP profile, exported keying material, exchanged certificates and fatal
 * alerts. Each test calls setUp first, which builds a new DTLSServer and DTLSClient with the
 * class-wide certificates and hooks listeners that record certificates and alerts into shared
 * lists. handshake runs the server's accept on an executor thread and the client's connect on the
 * test thread, keeping each outcome for assertConnected or assertFailed.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

// The DTLS handshake between DTLSClientProtocol and DTLSServerProtocol over two DTLSUdpTransports wired in memory.
public class DTLSTest
{
    static Certificate serverCertificate, clientCertificate;

    DTLSServer server;
    DTLSClient client;
    /**
     * Each holds either the DTLSTransport returned by connect or accept, or the exception that
     * ended that side; the assert helpers tell them apart with instanceof.
     */
    Object serverResult, clientResult;
    ArrayList<TLSCertificate> serverCertificates = new ArrayList<TLSCertificate>(), clientCertificates = new ArrayList<TLSCertificate>();
    /**
     * Entries read like "server received 0", the number being the alert description, and tests
     * look for them with contains.
     */
    List<String> alerts = Collections.synchronizedList(new ArrayList<String>()); // both ends add to it

    @BeforeClass
    public static void generate() throws Exception
    {
        serverCertificate = Certificate.generateCertificate();
        clientCertificate = Certificate.generateCertificate();
    }

    void setUp(int[] serverProfiles, int[] clientProfiles) throws Exception
    {
        server = new DTLSServer(serverCertificate);
        server.setSupportedSrtpProtectionProfiles(serverProfiles);
        // The server records the certificate and the alerts it receives, and the client records
        // the alerts it raises, so a failed handshake leaves an entry from each side.
        server.addClientCertificateReceived(e -> clientCertificates.add(e.getClientCertificate()));
        server.addAlertReceived(e -> alerts.add("server received " + e.getAlertDescription()));
        client = new DTLSClient(clientCertificate);
        client.setSupportedSrtpProtectionProfiles(clientProfiles);
        client.getAuthentication().addServerCertificateReceived(e -> serverCertificates.add(e.getServerCertificate()));
        client.addAlertRaised(e -> alerts.add("client raised " + e.getAlertDescription()));
    }

    // Runs both ends; the server's datagram number drop (from 1) is lost on the way.
    void handshake(final int drop) throws Exception
    {
        // ends[0] belongs to the client and ends[1] to the server; each send callback delivers
        // straight into the other end, and the array lets each lambda reach an end built after it.
        final DTLSUdpTransport[] ends = new DTLSUdpTransport[2];
        // Counts only the server's datagrams, starting at 1, so drop 0 never matches and nothing
        // is lost; with drop 2 the first is delivered, the second discarded and the rest
        // delivered.
        final int[] sent = { 0 };
        ends[0] = new DTLSUdpTransport(1500, data -> ends[1].deliverReceivedPacket(data));
        ends[1] = new DTLSUdpTransport(1500, data -> { if (++sent[0] != drop) ends[0].deliverReceivedPacket(data); });
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // accept blocks until the handshake ends, so it runs on the executor while connect runs
        // here; the exception is returned rather than thrown, so get hands it back as a plain
        // result.
        Future<Object> accepted = pool.submit(() -> {
            try { return new DTLSServerProtocol().accept(server, ends[1]); } catch (Exception ex) { return ex; }
        });
        try
        {
            clientResult = new DTLSClientProtocol().connect(client, ends[0]);
        }
        catch (Exception ex)
        {
            clientResult = ex;
        }
        // Waits at most 70 seconds; past that get throws and the test fails instead of hanging.
        serverResult = accepted.get(70, TimeUnit.SECONDS);
        pool.shutdown();
    }

    void assertConnected() throws Exception
    {
        assertTrue(String.valueOf(clientResult), clientResult instanceof DTLSTransport);
        assertTrue(String.valueOf(serverResult), serverResult instanceof DTLSTransport);
        // Equal profiles and equal exported keying material at both ends show the two sides
        // derived the same secrets.
        assertEquals(server.getSelectedSrtpProtectionProfile(), client.getSelectedSrtpProtectionProfile());
        byte[] keys = client.getContext().exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60);
        assertEquals(60, keys.length);
        assertArrayEquals(keys, server.getContext().exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60));
    }

    void assertFailed(int description)
    {
        assertTrue(String.valueOf(clientResult), clientResult instanceof TLSFatalAlert);
        assertTrue(String.valueOf(serverResult), serverResult instanceof TLSFatalAlert);
        assertEquals(description, ((TLSFatalAlert)clientResult).getAlertDescription());
        assertEquals(description, ((TLSFatalAlert)serverResult).getAlertDescription());
    }

    @Test
    public void handshakeKeysBothEndsAndCloseNotifies() throws Exception
    {
        // The client lists 1 first, yet the test expects 2, the server's first choice that the
        // client also supports.
        setUp(new int[] { 2, 1 }, new int[] { 1, 2 });
        handshake(0);
        assertConnected();
        assertEquals(2, server.getSelectedSrtpProtectionProfile());
        assertArrayEquals(serverCertificate.toX509().getBytes(), serverCertificates.get(0).getCertificates()[0].getBytes());
        assertArrayEquals(clientCertificate.toX509().getBytes(), clientCertificates.get(0).getCertificates()[0].getBytes());

        // close sends close_notify under the negotiated cipher
        ((DTLSTransport)clientResult).close();
        // close_notify, alert 0, arrives asynchronously, so this polls up to 50 times 100 ms,
        // about 5 seconds.
        for (int i = 0; i < 50 && !alerts.contains("server received 0"); i++) { Thread.sleep(100); }
        assertTrue(alerts.toString(), alerts.contains("server received 0"));
        ((DTLSTransport)serverResult).close();
    }

    @Test
    public void lostDatagramsAreSentAgain() throws Exception
    {
        // The ServerHello (after the HelloVerifyRequest) is lost: the server's timer resends its flight.
        setUp(null, null);
        handshake(2);
        assertConnected();
        // The server's last Finished is lost: the client resends its flight and the finished server answers.
        setUp(null, null);
        handshake(7);
        assertConnected();
    }

    @Test
    public void throwingCertificateCallbackFailsBothEndsWithAlert() throws Exception
    {
        setUp(null, null);
        // Added after setUp's recording listener; its exception makes the client fail with
        // bad_certificate, alert 42, which it raises and the server receives.
        client.getAuthentication().addServerCertificateReceived(e -> { throw new RuntimeException("rejected"); });
        handshake(0);
        assertFailed(TLSAlertDescription.BadCertificate);
        assertTrue(alerts.toString(), alerts.contains("client raised 42") && alerts.contains("server received 42"));
    }

    @Test
    public void noCommonSrtpProfileFails() throws Exception
    {
        // The two lists share no profile, so both ends must end with handshake_failure.
        setUp(new int[] { 1 }, new int[] { 2 });
        handshake(0);
        assertFailed(TLSAlertDescription.HandshakeFailure);
    }
}
