/*
 * Checks that STUNMessage.parseBytes turns raw bytes into the right message subclass with readable
 * attributes, and that bytes from getBytes parse back to the same values. The RFC 5769 vectors fix
 * parsing against known bytes, along with MESSAGE-INTEGRITY under short-term and long-term keys
 * and FINGERPRINT. Flipped bits show that both checks notice a change. Built Allocate and Send
 * messages are serialized and parsed again, and a parsed 401 error response is turned into its
 * typed exception through STUNException.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.BitAssistant;
import org.junit.Test;

// STUN messages through parseBytes/getBytes: the RFC 5769 sample vectors, tampering, a round trip
// and error responses mapped to their exceptions.
public class STUNMessageTest
{
    /**
     * Transaction id shared by the three short-term vectors; the long-term request writes its own
     * id inline. It follows the 16-hex-character prefix, so it fills bytes 8 to 19 of each
     * message.
     */
    private static final String TID = "b7e7a701bc34d686fa87dfae";

    // The sample request of RFC 5769 section 2.1.
    private static final String REQUEST = "000100582112a442" + TID
        + "80220010" + "5354554e207465737420636c69656e74" + "002400046e0001ff" + "80290008932ff9b151263b36"
        + "00060009" + "6576746a3a68367659202020"
        + "00080014" + "9aeaa70cbfd8cb56781ef2b5b2d3f249c1b571a2" + "80280004e57a3bcf";

    private static final String IPV4_RESPONSE = "0101003c2112a442" + TID
        + "8022000b" + "7465737420766563746f7220" + "00200008" + "0001a147e112a643"
        + "00080014" + "2b91f599fd9e90c38c7489f92af9ba53f06be7d7" + "80280004c07d4c96";

    private static final String IPV6_RESPONSE = "010100482112a442" + TID
        + "8022000b" + "7465737420766563746f7220" + "00200014" + "0002a1470113a9faa5d3f179bc25f4b5bed2b9d9"
        + "00080014" + "a382954e4be67bf11784c97c8292c275bfe3ed41" + "80280004c8fb0b4c";

    private static final String LONG_TERM_REQUEST = "000100602112a442" + "78ad3433c6ad72c029da412e"
        + "00060012" + "e3839ee38388e383aae38383e382afe382b90000"
        + "0015001c" + "662f2f3439396b39353464364f4c33346f4c39465354767936347341"
        + "0014000b" + "6578616d706c652e6f726700"
        + "00080014" + "f67024656dd64a3e02b8e0712e85c9a28ca89666";

    private static STUNMessage parse(String hex)
    {
        // Turns a hex vector into bytes and parses it, so every test starts from the exact wire
        // bytes.
        return STUNMessage.parseBytes(BitAssistant.getHexBytes(hex));
    }

    @Test
    public void rfc5769RequestParses()
    {
        STUNMessage m = parse(REQUEST);
        // parseBytes chooses the subclass from the message type, so a Binding request comes back
        // as STUNBindingRequest.
        assertTrue(m instanceof STUNBindingRequest);
        assertArrayEquals(BitAssistant.getHexBytes(TID), m.getTransactionId());
        assertEquals("STUN test client", m.getSoftware().getValue());
        assertEquals("evtj:h6vY", m.getUsername().getValue());
        // getPriority returns a long, so the expected value is a long literal and
        // assertEquals(long, long) is used.
        assertEquals(0x6e0001ffL, m.getPriority().getPriority());
        // Only the presence of ICE-CONTROLLED is checked here.
        assertNotNull(m.getIceControlled());
        // A short-term key comes from the password alone, with no username or realm.
        assertTrue(m.getMessageIntegrity().isValid(STUN.createShortTermKey("VOkJxbRl1RmTxUk/WvJxBt")));
        // FINGERPRINT needs no key; it is a CRC over the message bytes that come before it.
        assertTrue(m.getFingerprint().isValid());
    }

    @Test
    public void rfc5769ResponsesGiveIPv4AndIPv6Addresses()
    {
        // addresses[i] is the expected mapped address for vectors[i], so the IPv4 and IPv6 vectors
        // go through the same steps.
        String[] vectors = { IPV4_RESPONSE, IPV6_RESPONSE };
        String[] addresses = { "192.0.2.1", "2001:db8:1234:5678:11:2233:4455:6677" };
        for (int i = 0; i < 2; i++)
        {
            STUNMessage m = parse(vectors[i]);
            assertTrue(m instanceof STUNBindingResponse);
            assertEquals(STUNMessageType.SuccessResponse, m.getMessageType());
            assertEquals("test vector", m.getSoftware().getValue());
            // getIPAddress undoes the XOR; for IPv6 the transaction id is mixed in as well as the
            // magic cookie, so a wrong id would garble only the second address.
            assertEquals(addresses[i], m.getXorMappedAddress().getIPAddress());
            // Both vectors carry the same mapped port, so one expected value serves the whole
            // loop.
            assertEquals(32853, m.getXorMappedAddress().getPort());
            assertTrue(m.getMessageIntegrity().isValid(STUN.createShortTermKey("VOkJxbRl1RmTxUk/WvJxBt")));
            // A wrong key must fail, which shows that isValid compares values rather than only
            // checking that the attribute is present.
            assertFalse(m.getMessageIntegrity().isValid(STUN.createShortTermKey("wrong")));
            assertTrue(m.getFingerprint().isValid());
        }
    }

    @Test
    public void rfc5769LongTermRequestVerifies()
    {
        STUNMessage m = parse(LONG_TERM_REQUEST);
        String username = "\u30de\u30c8\u30ea\u30c3\u30af\u30b9";
        // The username is not ASCII, so this also tests how USERNAME text is decoded.
        assertEquals(username, m.getUsername().getValue());
        assertEquals("example.org", m.getRealm().getValue());
        assertEquals("f//499k954d6OL34oL9FSTvy64sA", m.getNonce().getValue());
        // The long-term key is built from username, realm and password, so all three must match
        // the ones the request was signed with.
        assertTrue(m.getMessageIntegrity().isValid(STUN.createLongTermKey(username, "example.org", "TheMatrIX")));
    }

    @Test
    public void changedByteFailsIntegrityAndFingerprint()
    {
        byte[] bytes = BitAssistant.getHexBytes(IPV4_RESPONSE);
        // The 20-byte header plus the 4-byte attribute header puts the SOFTWARE value at offset
        // 24, so byte 26 lies inside it.
        bytes[26] ^= 1; // inside SOFTWARE
        STUNMessage m = STUNMessage.parseBytes(bytes);
        // MESSAGE-INTEGRITY and FINGERPRINT both cover the SOFTWARE bytes, so one flipped bit
        // breaks both checks.
        assertFalse(m.getMessageIntegrity().isValid(STUN.createShortTermKey("VOkJxbRl1RmTxUk/WvJxBt")));
        assertFalse(m.getFingerprint().isValid());
        bytes = BitAssistant.getHexBytes(IPV4_RESPONSE);
        bytes[bytes.length - 1] ^= 1; // the fingerprint itself
        // Flipping the last byte leaves the covered bytes intact but changes the stored CRC, so
        // the fingerprint no longer matches.
        assertFalse(STUNMessage.parseBytes(bytes).getFingerprint().isValid());
    }

    @Test
    public void builtMessageRoundTrips() throws Exception
    {
        STUNAllocateRequest request = new STUNAllocateRequest();
        request.setRequestedTransport(new STUNRequestedTransportAttribute());
        request.setUsername(new STUNUsernameAttribute("user"));
        request.setLifetime(new STUNLifetimeAttribute(1200));
        // The transaction id is passed because an IPv6 peer address is XORed with the cookie and
        // that id; using this request's own id keeps it decodable after parsing.
        request.setXorPeerAddress(new STUNXorPeerAddressAttribute("::1", 5000, request.getTransactionId()));
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey("user", "realm", "pass")));
        // MESSAGE-INTEGRITY gets only a key and FINGERPRINT gets no value, yet both verify after
        // the round trip, so getBytes fills in their values from the serialized bytes.
        request.setFingerprint(new STUNFingerprintAttribute());
        STUNMessage m = STUNMessage.parseBytes(request.getBytes());
        assertTrue(m instanceof STUNAllocateRequest);
        assertArrayEquals(request.getTransactionId(), m.getTransactionId());
        assertEquals("user", m.getUsername().getValue());
        assertEquals(1200, m.getLifetime().getLifetime());
        // The IPv6 loopback comes back in the full eight-group form, not as "::1", so the
        // assertion uses that spelling.
        assertEquals("0:0:0:0:0:0:0:1", m.getXorPeerAddress().getIPAddress());
        assertEquals(5000, m.getXorPeerAddress().getPort());
        assertNotNull(m.getRequestedTransport());
        assertTrue(m.getMessageIntegrity().isValid(STUN.createLongTermKey("user", "realm", "pass")));
        assertTrue(m.getFingerprint().isValid());

        STUNSendIndication indication = new STUNSendIndication();
        // A Send indication that carries only DATA checks that a message which is not a request
        // also comes back as the same subclass.
        indication.setData(new STUNDataAttribute(new byte[] { 1, 2, 3 }));
        m = STUNMessage.parseBytes(indication.getBytes());
        assertTrue(m instanceof STUNSendIndication);
        assertArrayEquals(new byte[] { 1, 2, 3 }, m.getData().getData());
    }

    @Test
    public void errorResponsesMapToExceptions() throws Exception
    {
        // As built here, this response parses back as an ErrorResponse once ERROR-CODE is set.
        STUNAllocateResponse response = new STUNAllocateResponse(STUNMessage.generateTransactionId(), false);
        response.setErrorCode(new STUNErrorCodeAttribute(401, "Unauthorized"));
        response.setRealm(new STUNRealmAttribute("realm"));
        response.setNonce(new STUNNonceAttribute("nonce"));
        STUNMessage m = STUNMessage.parseBytes(response.getBytes());
        assertTrue(m instanceof STUNAllocateResponse);
        assertEquals(STUNMessageType.ErrorResponse, m.getMessageType());
        assertEquals(401, m.getErrorCode().getCode());
        // createException maps 401 to STUNUnauthorizedException, taking the reason phrase as the
        // exception message and the nonce from the response.
        STUNException ex = STUNException.createException(m.getErrorCode().getCode(), m);
        assertTrue(ex instanceof STUNUnauthorizedException);
        assertEquals("Unauthorized", ex.getMessage());
        assertEquals("nonce", ((STUNUnauthorizedException)ex).getNonce().getValue());
        // getCode is the reverse mapping, from exception class back to 401.
        assertEquals(401, STUNException.getCode(ex.getClass()));
        // 420 has no mapped exception, so createException returns null instead of throwing.
        assertNull(STUNException.createException(420, m));
    }
}
