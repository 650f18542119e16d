/*
 * Runs the client side of one handshake over a new DTLSTransport. The DTLSClient supplies every
 * choice and check, and the transport handles framing, transcript hashing and retransmission. The
 * steps run in a fixed order: ClientHello until the reply is not a HelloVerifyRequest, then
 * parsing the server's flight, sending the client flight under the new cipher, and checking the
 * server's Finished. Any exception, including one from a client callback, passes through fail,
 * which sends a fatal alert and marks the transport closed before the exception is rethrown. On
 * success the transport comes back with its background reader already running.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Client end of the DTLS 1.0 handshake (RFC 4347) with RSA key exchange, driven by a DTLSClient;
 * a failure sends a fatal alert and is thrown.
 */
class DTLSClientProtocol
{
    /**
     * The client's context must already hold the client random and version, as the DTLSClient
     * constructor sets them.
     */
    public DTLSTransport connect(DTLSClient client, DTLSDatagramTransport transport) throws Exception
    {
        DTLSTransport t = new DTLSTransport(transport, client);
        TLSContext context = client.getContext();
        TLSSecurityParameters parameters = context.getSecurityParameters();
        try
        {
            // ClientHello, sent again with the cookie of a HelloVerifyRequest (RFC 4347 4.2.1)
            int[] cipherSuites = client.getCipherSuites();
            // The first ClientHello carries an empty cookie, written as a single zero length byte.
            byte[] cookie = new byte[0];
            ByteBuffer message;
            while (true)
            {
                ByteArrayOutputStream hello = new ByteArrayOutputStream();
                hello.write(context.getClientVersion().getMajorVersion());
                hello.write(context.getClientVersion().getMinorVersion());
                hello.write(parameters.getClientRandom());
                // An empty session_id, so no session is resumed.
                hello.write(0);
                DTLSTransport.writeOpaque(hello, cookie, 1);
                // The suite list is prefixed by its length in bytes, two per suite, so one suite
                // gives 2.
                DTLSTransport.write(hello, 2 * cipherSuites.length, 2);
                for (int cipherSuite : cipherSuites)
                {
                    DTLSTransport.write(hello, cipherSuite, 2);
                }
                DTLSTransport.writeOpaque(hello, new byte[] { (byte)TLSCompressionMethod.Null }, 1);
                DTLSTransport.writeExtensions(hello, client.getClientExtensions());
                t.sendMessage(DTLSTransport.ClientHello, hello.toByteArray());
                message = t.receiveMessage();
                if (message.get(0) != DTLSTransport.HelloVerifyRequest)
                {
                    break;
                }
                // Skips the 12-byte handshake header and the 2-byte server_version of the
                // HelloVerifyRequest, so the cookie is read next.
                message.position(14);
                cookie = DTLSTransport.readOpaque(message, 1);
                // The ClientHello and HelloVerifyRequest so far stay out of the Finished hashes.
                t.resetHandshakeHash();
            }

            // ServerHello, Certificate, CertificateRequest, ServerHelloDone
            if (message.get(0) != DTLSTransport.ServerHello)
            {
                throw new TLSFatalAlert(TLSAlertDescription.UnexpectedMessage);
            }
            // The buffer starts right after the header, and get(0) above is an absolute read that
            // did not move it. The fields are read in order: version, 32-byte random, session id,
            // suite, compression, then extensions.
            client.notifyServerVersion(new TLSProtocolVersion(DTLSTransport.read(message, 1), DTLSTransport.read(message, 1)));
            byte[] serverRandom = new byte[32];
            message.get(serverRandom);
            parameters.setServerRandom(serverRandom);
            client.notifySessionId(DTLSTransport.readOpaque(message, 1));
            // The server must choose a suite that was offered and null compression.
            if (!TLSProtocol.arrayContains(cipherSuites, DTLSTransport.read(message, 2)) || DTLSTransport.read(message, 1) != TLSCompressionMethod.Null)
            {
                throw new TLSFatalAlert(TLSAlertDescription.IllegalParameter);
            }
            client.processServerExtensions(DTLSTransport.readExtensions(message));
            // A Certificate must follow the ServerHello directly; any other message fails in
            // expect with unexpected_message.
            TLSCertificate serverCertificate = TLSCertificate.parse(DTLSTransport.rest(t.expect(DTLSTransport.CertificateMessage)));
            try
            {
                client.getAuthentication().notifyServerCertificate(serverCertificate);
            }
            catch (RuntimeException ex)
            {
                throw (ex.getCause() instanceof TLSFatalAlert) ? (TLSFatalAlert)ex.getCause() : new TLSFatalAlert(TLSAlertDescription.BadCertificate);
            }
            TLSKeyExchange keyExchange = client.getKeyExchange();
            keyExchange.processServerCertificate(serverCertificate);
            message = t.receiveMessage();
            // The CertificateRequest body is never parsed. Its presence alone decides whether the
            // client sends its own certificate and a CertificateVerify.
            boolean certificateRequested = message.get(0) == DTLSTransport.CertificateRequest;
            if (certificateRequested)
            {
                message = t.receiveMessage();
            }
            if (message.get(0) != DTLSTransport.ServerHelloDone)
            {
                throw new TLSFatalAlert(TLSAlertDescription.UnexpectedMessage);
            }

            // Certificate, ClientKeyExchange, CertificateVerify, ChangeCipherSpec, Finished
            TLSSignerCredentials credentials = certificateRequested ? client.getClientCredentials() : null;
            if (credentials != null)
            {
                t.sendMessage(DTLSTransport.CertificateMessage, credentials.getCertificate().encode());
            }
            t.sendMessage(DTLSTransport.ClientKeyExchange, keyExchange.generateClientKeyExchange());
            parameters.setMasterSecret(TLSProtocol.calculateMasterSecret(context, keyExchange.generatePremasterSecret()));
            if (credentials != null)
            {
                ByteArrayOutputStream verify = new ByteArrayOutputStream();
                // The signature covers the transcript through ClientKeyExchange, so it is taken
                // before sendMessage adds CertificateVerify itself to the transcript.
                DTLSTransport.writeOpaque(verify, credentials.generateCertificateSignature(t.getHandshakeHash()), 2);
                t.sendMessage(DTLSTransport.CertificateVerify, verify.toByteArray());
            }
            TLSCipher cipher = client.getCipher();
            // ChangeCipherSpec goes out under epoch 0, so the Finished that follows is the first
            // record encrypted under epoch 1.
            t.changeCipherSpec(cipher);
            t.sendMessage(DTLSTransport.Finished, t.getVerifyData(context, "client finished"));

            // ChangeCipherSpec, Finished
            t.setReadCipher(cipher);
            // Computed before the server's Finished arrives, because receiving that message adds
            // it to the transcript and would change the hash.
            byte[] verifyData = t.getVerifyData(context, "server finished");
            // The read cipher set just above becomes active only when the server's
            // ChangeCipherSpec record is read, so this Finished is decrypted with it.
            if (!java.util.Arrays.equals(DTLSTransport.rest(t.expect(DTLSTransport.Finished)), verifyData))
            {
                throw new TLSFatalAlert(TLSAlertDescription.DecryptError);
            }
            // The server's Finished answered the client's flight, so the flight is cleared; server
            // retransmissions arriving later resend nothing.
            t.handshakeCompleted();
            return t;
        }
        catch (Exception ex)
        {
            throw t.fail(ex);
        }
    }
}
