package fm.icelink;

import static org.junit.Assert.*;

import fm.IntegerHolder;
import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveSuccessArgs;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The TURN server through the given ICE client: relayed candidates, links through the relay.
public class TURNServerTest
{
    private TURNServer _server;

    @Before
    public void start() throws Exception
    {
        _server = new TURNServer("icelink");
        _server.addUser("user", "secret");
        _server.start("127.0.0.1", 0);
    }

    @After
    public void stop()
    {
        _server.stop();
    }

    // An agent built the way Link.createAgent and Link.getMediaStreams build it.
    private ICEAgent agent(ICEAgentRole role, String password, boolean relayOnly) throws Exception
    {
        TransportAddress[] servers = new TransportAddress[] { new TransportAddress(_server.getIPAddress(), _server.getPort()) };
        Stream s = new Stream(StreamType.Audio, new StreamFormat("opus", 48000, 2));
        s.setEncryptionModes(new EncryptionMode[] { EncryptionMode.Null });
        ICEMediaStream stream = Stream.toICEMediaStream(s, 96, new IntegerHolder(0), servers, 0);
        stream._rtpPortMin = -1;
        stream._rtpPortMax = -1;
        ICEAgent agent = new ICEAgent(role, servers, new ICEMediaStream[] { stream }, "user", "icelink", password, null);
        agent.setSuppressPrivateCandidates(relayOnly);
        agent.setSuppressPublicCandidates(relayOnly);
        return agent;
    }

    // Offer, answer and trickled candidates between two agents; the queue gets each side's up or down.
    private static void link(final ICEAgent offerer, final ICEAgent answerer, final LinkedBlockingQueue<String> states) throws Exception
    {
        final ICEAgent[] agents = { offerer, answerer };
        for (int i = 0; i < 2; i++)
        {
            final ICEAgent other = agents[1 - i];
            agents[i].addOnCandidate(new SingleAction<ICEAgentCandidateArgs>() { public void invoke(ICEAgentCandidateArgs e) { try { other.addRemoteCandidate(e.getCandidate()); } catch (Exception ex) { } } });
            agents[i].addOnUp(new SingleAction<ICEAgentUpArgs>() { public void invoke(ICEAgentUpArgs e) { states.add("up"); } });
            agents[i].addOnDown(new SingleAction<ICEAgentDownArgs>() { public void invoke(ICEAgentDownArgs e) { states.add("down " + e.getReason()); } });
        }
        final LinkedBlockingQueue<OfferAnswer> sdp = new LinkedBlockingQueue<OfferAnswer>();
        ICECreateArgs offer = new ICECreateArgs();
        offer.setOnSuccess(new SingleAction<ICECreateSuccessArgs>() { public void invoke(ICECreateSuccessArgs e) { sdp.add(e.getOfferAnswer()); } });
        offerer.create(offer);
        answerer.accept(new ICEAcceptArgs(sdp.poll(10, TimeUnit.SECONDS)));
        ICECreateArgs answer = new ICECreateArgs();
        answer.setOnSuccess(new SingleAction<ICECreateSuccessArgs>() { public void invoke(ICECreateSuccessArgs e) { sdp.add(e.getOfferAnswer()); } });
        answerer.create(answer);
        offerer.accept(new ICEAcceptArgs(sdp.poll(10, TimeUnit.SECONDS)));
    }

    private static ICERelayedCandidate relayed(ICEAgent agent)
    {
        for (ICECandidate candidate : agent.getMediaStreams()[0].getComponent().getCandidates())
        {
            if (candidate instanceof ICERelayedCandidate)
            {
                return (ICERelayedCandidate)candidate;
            }
        }
        return null;
    }

    @Test
    public void gathersRelayedCandidateAndServerReflexiveAddress() throws Exception
    {
        LinkedBlockingQueue<String> states = new LinkedBlockingQueue<String>();
        ICEAgent a = agent(ICEAgentRole.Controlling, "secret", false);
        link(a, agent(ICEAgentRole.Controlled, "secret", false), states);
        assertEquals("up", states.poll(20, TimeUnit.SECONDS));
        Thread.sleep(1000);
        ICERelayedCandidate candidate = relayed(a);
        assertNotNull(candidate);
        assertEquals(_server.getIPAddress(), candidate.getIPAddress());
        assertNotEquals(_server.getPort(), candidate.getPort());
        ICECandidate host = candidate.getHostCandidate();
        assertEquals(new TransportAddress(host.getIPAddress(), host.getPort()), candidate.getMappedAddress());
    }

    @Test
    public void linksThroughTheRelayAndCarriesRtp() throws Exception
    {
        LinkedBlockingQueue<String> states = new LinkedBlockingQueue<String>();
        ICEAgent a = agent(ICEAgentRole.Controlling, "secret", true), b = agent(ICEAgentRole.Controlled, "secret", true);
        final LinkedBlockingQueue<byte[]> atA = new LinkedBlockingQueue<byte[]>(), atB = new LinkedBlockingQueue<byte[]>();
        a.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() { public void invoke(ICEAgentReceiveRTPArgs e) { atA.add(e.getPacket().getPayload()); } });
        b.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() { public void invoke(ICEAgentReceiveRTPArgs e) { atB.add(e.getPacket().getPayload()); } });
        link(a, b, states);
        assertEquals("up", states.poll(30, TimeUnit.SECONDS));
        assertEquals("up", states.poll(30, TimeUnit.SECONDS));
        assertTrue(a.getMediaStreams()[0].getActiveCandidatePair().getLocalCandidate() instanceof ICERelayedCandidate);
        assertTrue(a.sendRTP((byte)96, new RTPPacket(new byte[] { 1, 2, 3 })) > 0);
        assertArrayEquals(new byte[] { 1, 2, 3 }, atB.poll(10, TimeUnit.SECONDS));
        assertTrue(b.sendRTP((byte)96, new RTPPacket(new byte[] { 4, 5 })) > 0);
        assertArrayEquals(new byte[] { 4, 5 }, atA.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void wrongPasswordGathersNoRelayedCandidateButLinksOverHost() throws Exception
    {
        LinkedBlockingQueue<String> states = new LinkedBlockingQueue<String>();
        ICEAgent a = agent(ICEAgentRole.Controlling, "wrong", false);
        link(a, agent(ICEAgentRole.Controlled, "wrong", false), states);
        assertEquals("up", states.poll(30, TimeUnit.SECONDS));
        assertEquals("up", states.poll(30, TimeUnit.SECONDS));
        Thread.sleep(1000);
        assertNull(relayed(a));
        assertTrue(a.getMediaStreams()[0].getActiveCandidatePair().getLocalCandidate() instanceof ICEHostCandidate);
    }

    // A client and a peer on the virtual network, each receiving into a queue.
    private static VirtualUdpSocket bind(String ipAddress, final LinkedBlockingQueue<byte[]> received) throws Exception
    {
        VirtualAdapter adapter = new VirtualAdapter();
        adapter.setIPAddress(ipAddress);
        final VirtualUdpSocket socket = new VirtualUdpSocket(adapter);
        socket.bind(ipAddress, 0);
        final UdpReceiveArgs args = new UdpReceiveArgs(null);
        args.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>() { public void invoke(UdpReceiveSuccessArgs e) { received.add(e.getBuffer()); } });
        args.setOnComplete(new SingleAction<UdpReceiveCompleteArgs>() { public void invoke(UdpReceiveCompleteArgs e) { try { socket.receiveAsync(args); } catch (Exception ex) { } } });
        socket.receiveAsync(args);
        return socket;
    }

    private static STUNMessage exchange(VirtualUdpSocket client, LinkedBlockingQueue<byte[]> received, STUNMessage request, String nonce, byte[] key) throws Exception
    {
        if (nonce != null)
        {
            request.setUsername(new STUNUsernameAttribute("user"));
            request.setRealm(new STUNRealmAttribute("icelink"));
            request.setNonce(new STUNNonceAttribute(nonce));
            request.setMessageIntegrity(new STUNMessageIntegrityAttribute(key));
        }
        client.send(request.getBytes(), "127.0.0.10", 3478);
        return received == null ? null : STUNMessage.parseBytes(received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void allocationRulesOnTheVirtualNetwork() throws Exception
    {
        VirtualAdapter adapter = new VirtualAdapter();
        adapter.setIPAddress("127.0.0.10");
        TURNServer server = new TURNServer("icelink");
        server.addUser("user", "secret");
        server.start(adapter, 3478);
        LinkedBlockingQueue<byte[]> atClient = new LinkedBlockingQueue<byte[]>(), atPeer = new LinkedBlockingQueue<byte[]>();
        VirtualUdpSocket client = bind("127.0.0.11", atClient), peer = bind("127.0.0.12", atPeer);
        byte[] key = STUN.createLongTermKey("user", "icelink", "secret");
        STUNAllocateRequest allocate = new STUNAllocateRequest();
        allocate.setRequestedTransport(new STUNRequestedTransportAttribute());

        // No credentials: 401 with realm and nonce; an unknown nonce: 438.
        STUNMessage challenge = exchange(client, atClient, allocate, null, null);
        assertEquals(401, challenge.getErrorCode().getCode());
        assertEquals("icelink", challenge.getRealm().getValue());
        String nonce = challenge.getNonce().getValue();
        assertEquals(438, exchange(client, atClient, allocate, "stale", key).getErrorCode().getCode());
        assertEquals(401, exchange(client, atClient, allocate, nonce, STUN.createLongTermKey("user", "icelink", "wrong")).getErrorCode().getCode());

        STUNMessage allocated = exchange(client, atClient, allocate, nonce, key);
        assertEquals(STUNMessageType.SuccessResponse, allocated.getMessageType());
        assertTrue(allocated.getMessageIntegrity().isValid(key));
        assertEquals(600, allocated.getLifetime().getLifetime(), 1);
        assertEquals(new TransportAddress("127.0.0.11", client.getLocalPort()), new TransportAddress(allocated.getXorMappedAddress().getIPAddress(), allocated.getXorMappedAddress().getPort()));
        STUNXorRelayedAddressAttribute relayed = allocated.getXorRelayedAddress();
        assertEquals("127.0.0.10", relayed.getIPAddress());
        STUNAllocateRequest again = new STUNAllocateRequest();
        again.setRequestedTransport(new STUNRequestedTransportAttribute());
        assertEquals(437, exchange(client, atClient, again, nonce, key).getErrorCode().getCode());

        // Data goes to a peer only once it has a permission, and comes back as a Data indication.
        STUNSendIndication send = new STUNSendIndication();
        send.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.12", peer.getLocalPort(), send.getTransactionId()));
        send.setData(new STUNDataAttribute(new byte[] { 1, 2 }));
        exchange(client, null, send, null, null);
        assertNull(atPeer.poll(300, TimeUnit.MILLISECONDS));
        STUNCreatePermissionRequest permission = new STUNCreatePermissionRequest();
        permission.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.12", 0, permission.getTransactionId()));
        assertEquals(STUNMessageType.SuccessResponse, exchange(client, atClient, permission, nonce, key).getMessageType());
        exchange(client, null, send, null, null);
        assertArrayEquals(new byte[] { 1, 2 }, atPeer.poll(5, TimeUnit.SECONDS));
        peer.send(new byte[] { 3 }, relayed.getIPAddress(), relayed.getPort());
        STUNMessage data = STUNMessage.parseBytes(atClient.poll(5, TimeUnit.SECONDS));
        assertTrue(data instanceof STUNDataIndication);
        assertArrayEquals(new byte[] { 3 }, data.getData().getData());
        assertEquals(peer.getLocalPort(), data.getXorPeerAddress().getPort());

        // Lifetime 0 deletes the allocation.
        STUNRefreshRequest refresh = new STUNRefreshRequest();
        refresh.setLifetime(new STUNLifetimeAttribute(0));
        assertEquals(0, exchange(client, atClient, refresh, nonce, key).getLifetime().getLifetime());
        assertEquals(437, exchange(client, atClient, new STUNCreatePermissionRequest(), nonce, key).getErrorCode().getCode());
        server.stop();
    }
}
