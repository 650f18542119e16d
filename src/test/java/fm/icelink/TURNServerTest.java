/*
 * Tests a TURNServer in two ways. The first three tests start a server on loopback with one user
 * and link two ICE agents through it, checking the relayed candidate, a relay-only link, and a
 * fall-back to host candidates when the password is wrong. The last test runs its own server on a
 * virtual adapter and drives it with raw STUN messages from a client socket. It checks the
 * authentication challenges, the allocation response, permissions that gate data in both
 * directions, and deletion by a zero-lifetime refresh.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveSuccessArgs;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The TURN server through the given ICE client (relayed candidates, links through the relay),
// then its allocation rules message by message on the virtual network.
public class TURNServerTest
{
    /**
     * Started before each test and stopped after it; the virtual-network test runs a server of its
     * own instead.
     */
    private TURNServer _server;

    @Before
    public void start() throws Exception
    {
        _server = new TURNServer("icelink");
        _server.addUser("user", "secret");
        // Port 0 lets the server choose its port, which link reads back through getPort.
        _server.start(InetAddress.getLoopbackAddress().getHostAddress(), 0);
    }

    @After
    public void stop()
    {
        _server.stop();
    }

    // Agents built as Link.createAgent builds them, given this server and its credentials.
    private ICEAgentTest.Peer[] link(String password, boolean relayOnly) throws Exception
    {
        // Both agents use this server with user "user", realm "icelink" and the given password.
        TransportAddress[] servers = new TransportAddress[] { new TransportAddress(_server.getIPAddress(), _server.getPort()) };
        ICEAgentTest.Peer[] peers = new ICEAgentTest.Peer[] {
            new ICEAgentTest.Peer(ICEAgentRole.Controlling, ICEAgentTest.audio(), null, servers, "user", "icelink", password),
            new ICEAgentTest.Peer(ICEAgentRole.Controlled, ICEAgentTest.audio(), null, servers, "user", "icelink", password) };
        for (ICEAgentTest.Peer peer : peers)
        {
            // When relayOnly is set, both private and public candidates are suppressed, leaving
            // only relayed ones to pair.
            peer.agent.setSuppressPrivateCandidates(relayOnly);
            peer.agent.setSuppressPublicCandidates(relayOnly);
        }
        // Links the two peers and checks that media flows before returning them.
        ICEAgentTest.carriesMedia(ICEAgentTest.link(peers[0], peers[1]));
        return peers;
    }

    private static ICECandidate localCandidate(ICEAgentTest.Peer peer)
    {
        // The local candidate of the first media stream's active pair shows which path the link
        // took.
        return peer.agent.getMediaStreams()[0].getActiveCandidatePair().getLocalCandidate();
    }

    // Allocations may finish after the link is up.
    private static ICERelayedCandidate relayed(ICEAgentTest.Peer peer, int wait) throws Exception
    {
        // Checks every 100 ms until wait ms have passed, with the sleep running after each pass: a
        // wait of 5000 gives 51 passes. Returns null if no relayed candidate appears.
        for (int i = 0; i <= wait; i += 100, Thread.sleep(100))
        {
            for (ICECandidate candidate : peer.agent.getMediaStreams()[0].getComponent().getCandidates())
            {
                if (candidate instanceof ICERelayedCandidate)
                {
                    return (ICERelayedCandidate)candidate;
                }
            }
        }
        return null;
    }

    @Test
    public void gathersRelayedCandidateAndServerReflexiveAddress() throws Exception
    {
        ICERelayedCandidate candidate = relayed(link("secret", false)[0], 5000);
        assertEquals(_server.getIPAddress(), candidate.getIPAddress());
        // The relayed candidate's port is the allocation's relay port, not the port the server
        // listens on.
        assertNotEquals(_server.getPort(), candidate.getPort());
        ICECandidate host = candidate.getHostCandidate();
        // On loopback, the mapped address the server saw is the host candidate's own address.
        assertEquals(new TransportAddress(host.getIPAddress(), host.getPort()), candidate.getMappedAddress());
    }

    @Test
    public void linksThroughTheRelayAndCarriesRtp() throws Exception
    {
        for (ICEAgentTest.Peer peer : link("secret", true))
        {
            // With only relayed candidates, the active local candidate at both ends is of type
            // relay.
            assertEquals("relay", localCandidate(peer).getType());
        }
    }

    @Test
    public void wrongPasswordGathersNoRelayedCandidateButLinksOverHost() throws Exception
    {
        ICEAgentTest.Peer[] peers = link("wrong", false);
        // With the wrong password no relayed candidate is gathered, yet the link still forms over
        // host candidates.
        assertEquals("host", localCandidate(peers[0]).getType());
        assertNull(relayed(peers[0], 1000));
    }

    // A client and a peer on the virtual network, each receiving into a queue.
    private static VirtualUdpSocket bind(String ipAddress, final LinkedBlockingQueue<byte[]> received) throws Exception
    {
        VirtualAdapter adapter = new VirtualAdapter();
        adapter.setIPAddress(ipAddress);
        final VirtualUdpSocket socket = new VirtualUdpSocket(adapter);
        // Port 0 takes any free port, which the test reads with getLocalPort.
        socket.bind(ipAddress, 0);
        final UdpReceiveArgs args = new UdpReceiveArgs(null);
        args.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>() { public void invoke(UdpReceiveSuccessArgs e) { received.add(e.getBuffer()); } });
        // onComplete starts the next receive, so the socket keeps filling the queue after each
        // datagram.
        args.setOnComplete(new SingleAction<UdpReceiveCompleteArgs>() { public void invoke(UdpReceiveCompleteArgs e) { try { socket.receiveAsync(args); } catch (Exception ex) { } } });
        socket.receiveAsync(args);
        return socket;
    }

    private static STUNMessage exchange(VirtualUdpSocket client, LinkedBlockingQueue<byte[]> received, STUNMessage request, String nonce, byte[] key) throws Exception
    {
        // A nonce marks an authenticated request: USERNAME, REALM, NONCE and a MESSAGE-INTEGRITY
        // keyed with key are set on the request before it is sent.
        if (nonce != null)
        {
            request.setUsername(new STUNUsernameAttribute("user"));
            request.setRealm(new STUNRealmAttribute("icelink"));
            request.setNonce(new STUNNonceAttribute(nonce));
            request.setMessageIntegrity(new STUNMessageIntegrityAttribute(key));
        }
        client.send(request.getBytes(), "127.0.0.10", 3478);
        // A null queue sends without waiting, as for indications, which get no reply.
        return received == null ? null : STUNMessage.parseBytes(received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void allocationRulesOnTheVirtualNetwork() throws Exception
    {
        VirtualAdapter adapter = new VirtualAdapter();
        adapter.setIPAddress("127.0.0.10");
        TURNServer server = new TURNServer("icelink");
        server.addUser("user", "secret");
        // This server binds to the virtual adapter on a fixed port, apart from the loopback server
        // used by the other tests.
        server.start(adapter, 3478);
        LinkedBlockingQueue<byte[]> atClient = new LinkedBlockingQueue<byte[]>(), atPeer = new LinkedBlockingQueue<byte[]>();
        VirtualUdpSocket client = bind("127.0.0.11", atClient), peer = bind("127.0.0.12", atPeer);
        byte[] key = STUN.createLongTermKey("user", "icelink", "secret");
        STUNAllocateRequest allocate = new STUNAllocateRequest();
        allocate.setRequestedTransport(new STUNRequestedTransportAttribute());

        // No credentials: 401 with realm and nonce; an unknown nonce: 438.
        STUNMessage challenge = exchange(client, atClient, allocate, null, null);
        // The first challenge supplies the nonce that the later requests reuse.
        assertEquals(401, challenge.getErrorCode().getCode());
        assertEquals("icelink", challenge.getRealm().getValue());
        String nonce = challenge.getNonce().getValue();
        // A nonce the server never issued gets 438; a valid nonce with a key made from the wrong
        // password gets 401.
        assertEquals(438, exchange(client, atClient, allocate, "stale", key).getErrorCode().getCode());
        assertEquals(401, exchange(client, atClient, allocate, nonce, STUN.createLongTermKey("user", "icelink", "wrong")).getErrorCode().getCode());

        STUNMessage allocated = exchange(client, atClient, allocate, nonce, key);
        assertEquals(STUNMessageType.SuccessResponse, allocated.getMessageType());
        assertTrue(allocated.getMessageIntegrity().isValid(key));
        // The granted lifetime must be 600, within one unit.
        assertEquals(600, allocated.getLifetime().getLifetime(), 1);
        // XOR-MAPPED-ADDRESS reports the client's own source address and port.
        assertEquals(new TransportAddress("127.0.0.11", client.getLocalPort()), new TransportAddress(allocated.getXorMappedAddress().getIPAddress(), allocated.getXorMappedAddress().getPort()));
        STUNXorRelayedAddressAttribute relayed = allocated.getXorRelayedAddress();
        assertEquals("127.0.0.10", relayed.getIPAddress());
        STUNAllocateRequest again = new STUNAllocateRequest();
        again.setRequestedTransport(new STUNRequestedTransportAttribute());
        // A second Allocate from the same client address is refused with 437 while the first
        // allocation exists.
        assertEquals(437, exchange(client, atClient, again, nonce, key).getErrorCode().getCode());

        // Data goes to a peer only once it has a permission, and comes back as a Data indication.
        STUNSendIndication send = new STUNSendIndication();
        // The peer address is XORed using the Send indication's own transaction id.
        send.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.12", peer.getLocalPort(), send.getTransactionId()));
        send.setData(new STUNDataAttribute(new byte[] { 1, 2 }));
        exchange(client, null, send, null, null);
        peer.send(new byte[] { 9 }, relayed.getIPAddress(), relayed.getPort());
        // Without a permission, neither the data sent to the peer nor the peer's datagram to the
        // relay gets through; the short polls confirm nothing arrives.
        assertNull(atPeer.poll(300, TimeUnit.MILLISECONDS));
        assertNull(atClient.poll(100, TimeUnit.MILLISECONDS));
        STUNCreatePermissionRequest permission = new STUNCreatePermissionRequest();
        // Port 0 is passed because permissions are matched by IP address, so the peer's port does
        // not matter.
        permission.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.12", 0, permission.getTransactionId()));
        assertEquals(STUNMessageType.SuccessResponse, exchange(client, atClient, permission, nonce, key).getMessageType());
        // The same indication, sent again now that the permission exists, reaches the peer.
        exchange(client, null, send, null, null);
        assertArrayEquals(new byte[] { 1, 2 }, atPeer.poll(5, TimeUnit.SECONDS));
        peer.send(new byte[] { 3 }, relayed.getIPAddress(), relayed.getPort());
        // The peer's datagram reaches the client as a Data indication that carries the peer's
        // address.
        STUNMessage data = STUNMessage.parseBytes(atClient.poll(5, TimeUnit.SECONDS));
        assertTrue(data instanceof STUNDataIndication);
        assertArrayEquals(new byte[] { 3 }, data.getData().getData());
        assertEquals(peer.getLocalPort(), data.getXorPeerAddress().getPort());

        // Lifetime 0 deletes the allocation.
        STUNRefreshRequest refresh = new STUNRefreshRequest();
        refresh.setLifetime(new STUNLifetimeAttribute(0));
        // A refresh with lifetime 0 gets 0 back and deletes the allocation.
        assertEquals(0, exchange(client, atClient, refresh, nonce, key).getLifetime().getLifetime());
        // With the allocation gone, a CreatePermission request gets 437.
        assertEquals(437, exchange(client, atClient, new STUNCreatePermissionRequest(), nonce, key).getErrorCode().getCode());
        server.stop();
    }
}
