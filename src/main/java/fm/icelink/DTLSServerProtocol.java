/*
 * Runs the server side of one handshake. It swaps cookies with the client, reads the ClientHello
 * into a DTLSServerHandshakeState, asks the DTLSServer for each selection and sends the server
 * flight, then checks the client's flight. A CertificateRequest is always sent, so a Certificate
 * message, possibly empty, is always expected back. CertificateVerify is required only when that
 * certificate is non-empty. The server sends the last flight, so its transport keeps that flight
 * for resending after the handshake, and failures go through fail as on the client.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Server end of the DTLS 1.0 handshake (RFC 4347) with RSA key exchange, driving a DTLSServer's
 * negotiation callbacks; a failure sends a fatal alert and is thrown.
 */
class DTLSServerProtocol
{
    /**
     * The server's context must already hold a server random, because it is written into
     * ServerHello and never set here.
     */
    public DTLSTransport accept(DTLSServer server, DTLSDatagramTransport transport) throws Exception
    {
        DTLSTransport t = new DTLSTransport(transport, server);
        DTLSServerHandshakeState state = new DTLSServerHandshakeState();
        state.setServer(server);
        state.setServerContext(server.getContext());
        TLSServerContext context = server.getContext();
        TLSSecurityParameters parameters = context.getSecurityParameters();
        try
        {
            // A ClientHello without our cookie gets a HelloVerifyRequest (RFC 4347 4.2.1); neither is hashed.
            byte[] cookie = Crypto.secureRandom(20);
            ByteBuffer hello;
            while (true)
            {
                hello = t.expect(DTLSTransport.ClientHello);
                // Skips the 12-byte header, the 2-byte version and the 32-byte random to reach the
                // session id, which is read and ignored.
                hello.position(12 + 2 + 32);
                DTLSTransport.readOpaque(hello, 1);
                // A first ClientHello with an empty cookie fails this test. It is answered with
                // HelloVerifyRequest, and the transcript is then reset, so neither of those
                // messages is hashed and only the retried ClientHello is.
                if (java.util.Arrays.equals(DTLSTransport.readOpaque(hello, 1), cookie))
                {
                    break;
                }
                ByteArrayOutputStream verify = new ByteArrayOutputStream();
                // The server_version of HelloVerifyRequest, DTLS 1.0 in the same 254.255 form the
                // record header uses.
                verify.write(254);
                verify.write(255);
                DTLSTransport.writeOpaque(verify, cookie, 1);
                t.sendMessage(DTLSTransport.HelloVerifyRequest, verify.toByteArray());
                t.resetHandshakeHash();
            }
            // After the cookie comes the suite list, split into 2-byte values, so a 4-byte list
            // gives two suites.
            int[] cipherSuites = readInts(DTLSTransport.readOpaque(hello, 2), 2);
            state.setOfferedCipherSuites(cipherSuites);
            state.setOfferedCompressionMethods(readInts(DTLSTransport.readOpaque(hello, 1), 1));
            state.setClientExtensions(DTLSTransport.readExtensions(hello));
            // Goes back to the version and random that were skipped while the cookie was checked.
            hello.position(12);
            context.setClientVersion(new TLSProtocolVersion(DTLSTransport.read(hello, 1), DTLSTransport.read(hello, 1)));
            byte[] clientRandom = new byte[32];
            hello.get(clientRandom);
            parameters.setClientRandom(clientRandom);

            server.notifyClientVersionReceived(context.getClientVersion());
            server.notifyCipherSuitesReceived(cipherSuites);
            server.notifyCompressionMethodsReceived(state.getOfferedCompressionMethods());
            // RFC 5746: the empty renegotiation_info extension or the TLS_EMPTY_RENEGOTIATION_INFO_SCSV suite
            String renegotiationInfo = fm.IntegerExtensions.toString(Integer.valueOf(0xff01));
            // Either signal is enough: the suite value in the offered list, or a
            // renegotiation_info key among the client's extensions.
            state.setSecureRenegotiation(TLSProtocol.arrayContains(cipherSuites, 0x00ff) || (state.getClientExtensions() != null && state.getClientExtensions().get(renegotiationInfo) != null));
            server.notifySecureRenegotiationReceived(state.getSecureRenegotiation());
            server.processClientExtensions(state.getClientExtensions());

            // ServerHello, Certificate, CertificateRequest, ServerHelloDone
            context.setServerVersion(server.getServerVersion());
            state.setSelectedCipherSuite(server.getSelectedCipherSuite());
            state.setSelectedCompressionMethod(server.getSelectedCompressionMethod());
            state.setServerExtensions(server.getServerExtensions());
            // An empty renegotiation_info is echoed back when the client asked for secure
            // renegotiation, creating the extension map if the server returned none.
            if (state.getSecureRenegotiation())
            {
                if (state.getServerExtensions() == null)
                {
                    state.setServerExtensions(new TLSDictionary<byte[]>());
                }
                state.getServerExtensions().set(renegotiationInfo, new byte[1]);
            }
            ByteArrayOutputStream serverHello = new ByteArrayOutputStream();
            serverHello.write(context.getServerVersion().getMajorVersion());
            serverHello.write(context.getServerVersion().getMinorVersion());
            serverHello.write(parameters.getServerRandom());
            // an empty session_id: sessions are not resumed
            serverHello.write(0);
            DTLSTransport.write(serverHello, state.getSelectedCipherSuite(), 2);
            serverHello.write(state.getSelectedCompressionMethod());
            DTLSTransport.writeExtensions(serverHello, state.getServerExtensions());
            t.sendMessage(DTLSTransport.ServerHello, serverHello.toByteArray());
            state.setServerCredentials(server.getCredentials());
            // The key exchange receives the same credentials whose certificate was just sent, so
            // it can recover the premaster secret the client encrypts to it.
            t.sendMessage(DTLSTransport.CertificateMessage, state.getServerCredentials().getCertificate().encode());
            state.setKeyExchange(server.getKeyExchange());
            state.getKeyExchange().processServerCredentials(state.getServerCredentials());
            state.setCertificateRequest(server.getCertificateRequest());
            // The request is unconditional, so the client must answer with a Certificate message
            // even when it has no certificate.
            t.sendMessage(DTLSTransport.CertificateRequest, state.getCertificateRequest().encode());
            t.sendMessage(DTLSTransport.ServerHelloDone, new byte[0]);

            // Certificate, ClientKeyExchange, CertificateVerify, ChangeCipherSpec, Finished
            state.setClientCertificate(TLSCertificate.parse(DTLSTransport.rest(t.expect(DTLSTransport.CertificateMessage))));
            try
            {
                // Same mapping as the client uses: a handler's RuntimeException with a
                // TLSFatalAlert cause rethrows that alert, and any other becomes bad_certificate.
                server.notifyClientCertificateReceived(state.getClientCertificate());
            }
            catch (RuntimeException ex)
            {
                throw (ex.getCause() instanceof TLSFatalAlert) ? (TLSFatalAlert)ex.getCause() : new TLSFatalAlert(TLSAlertDescription.BadCertificate);
            }
            // ClientKeyExchange must follow the client's Certificate directly.
            state.getKeyExchange().processClientKeyExchange(DTLSTransport.rest(t.expect(DTLSTransport.ClientKeyExchange)));
            parameters.setMasterSecret(TLSProtocol.calculateMasterSecret(context, state.getKeyExchange().generatePremasterSecret()));
            if (!state.getClientCertificate().isEmpty())
            {
                // The hash is taken before CertificateVerify is read, because reading it adds it
                // to the transcript. This matches what the client hashed when it signed.
                byte[] hash = t.getHandshakeHash();
                byte[] signature = DTLSTransport.readOpaque(t.expect(DTLSTransport.CertificateVerify), 2);
                // The signature is checked against the public key of the first certificate in the
                // client's chain.
                if (!new TLSRsaSigner().verifyRawSignature(signature, state.getClientCertificate().getCertificates()[0].getPublicKey(), hash))
                {
                    throw new TLSFatalAlert(TLSAlertDescription.DecryptError);
                }
            }
            TLSCipher cipher = server.getCipher();
            // The read cipher waits until the client's ChangeCipherSpec is read. The compression
            // set here applies to every record of epoch 1 or later, in both directions.
            t.setReadCipher(cipher);
            t.setCompression(server.getCompression());
            // Computed before the client's Finished arrives, since receiving it changes the
            // transcript hash.
            byte[] verifyData = t.getVerifyData(context, "client finished");
            if (!java.util.Arrays.equals(DTLSTransport.rest(t.expect(DTLSTransport.Finished)), verifyData))
            {
                throw new TLSFatalAlert(TLSAlertDescription.DecryptError);
            }

            // ChangeCipherSpec, Finished
            t.changeCipherSpec(cipher);
            // The server's verify data covers the client's Finished too, because the transcript
            // now holds it.
            t.sendMessage(DTLSTransport.Finished, t.getVerifyData(context, "server finished"));
            // The client's Finished was the last message received, so this flight stays stored and
            // is resent whenever the client retransmits its own.
            t.handshakeCompleted();
            server.notifyHandshakeCompleted();
            return t;
        }
        catch (Exception ex)
        {
            throw t.fail(ex);
        }
    }

    /**
     * Splits data into big-endian values of size bytes; leftover bytes are dropped, so 5 bytes
     * with size 2 give two values.
     */
    private static int[] readInts(byte[] data, int size)
    {
        ByteBuffer input = ByteBuffer.wrap(data);
        int[] values = new int[data.length / size];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = DTLSTransport.read(input, size);
        }
        return values;
    }
}
