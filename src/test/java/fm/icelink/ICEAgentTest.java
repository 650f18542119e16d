/*
 * Builds pairs of ICE agents in one process: link creates the offer, has the answerer accept it
 * and create the answer, then has the offerer accept that, while each Peer forwards its new
 * candidates to the other once paired. Peer wraps one agent and records its up, down, RTP and RTCP
 * events in latches and lists that the tests wait on. carriesMedia is the shared success check;
 * other tests cover candidate priority arithmetic, encryption modes, virtual adapters, disconnect,
 * unanswered checks, a replaced fingerprint and the evaluation check.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.IntegerHolder;
import fm.NullableInteger;
import fm.SingleAction;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two ICE agents built as Link.createAgent and Link.getMediaStreams build them (Link itself is
 * past its evaluation period), trading offer, answer and candidates as Link does.
 */
public class ICEAgentTest {
    /**
     * One agent plus what its callbacks collected; the lists are filled under their own lock,
     * since callbacks may run on threads other than the test's.
     */
    static class Peer {
        ICEAgent agent;
        Peer other;
        List<RTPPacket> rtp = new ArrayList<RTPPacket>();
        List<RTCPPacket> rtcp = new ArrayList<RTCPPacket>();
        List<String> down = new ArrayList<String>();
        CountDownLatch up = new CountDownLatch(1);
        CountDownLatch downLatch = new CountDownLatch(1);
        OfferAnswer offerAnswer;

        Peer(ICEAgentRole role, Stream stream, VirtualAdapter adapter) throws Exception {
            this(role, stream, adapter, new TransportAddress[0], null, null, null);
        }

        Peer(ICEAgentRole role, Stream stream, VirtualAdapter adapter, TransportAddress[] serverAddresses, String relayUsername, String relayRealm, String relayPassword) throws Exception {
            ICEMediaStream mediaStream = Stream.toICEMediaStream(stream, 96, new IntegerHolder(0), serverAddresses, 0);
            agent = new ICEAgent(role, serverAddresses, new ICEMediaStream[] { mediaStream }, relayUsername, relayRealm, relayPassword, null);
            // A null adapter leaves the agent with no virtual adapters instead of a one-element
            // array holding null.
            agent.setVirtualAdapters(adapter == null ? null : new VirtualAdapter[] { adapter });
            agent.addOnUp(new SingleAction<ICEAgentUpArgs>() { public void invoke(ICEAgentUpArgs e) { up.countDown(); } });
            agent.addOnDown(new SingleAction<ICEAgentDownArgs>() { public void invoke(ICEAgentDownArgs e) { synchronized (down) { down.add(e.getReason()); } downLatch.countDown(); } });
            agent.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() { public void invoke(ICEAgentReceiveRTPArgs e) { synchronized (rtp) { rtp.add(e.getPacket()); } } });
            agent.addOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() { public void invoke(ICEAgentReceiveRTCPArgs e) { synchronized (rtcp) { for (RTCPPacket p : e.getPackets()) rtcp.add(p); } } });
            // Candidates found before other is set are not forwarded; checked exceptions are
            // wrapped because invoke cannot throw them.
            agent.addOnCandidate(new SingleAction<ICEAgentCandidateArgs>() { public void invoke(ICEAgentCandidateArgs e) { try { if (other != null) other.agent.addRemoteCandidate(e.getCandidate()); } catch (Exception ex) { throw new RuntimeException(ex); } } });
        }

        /**
         * Returns whatever onSuccess stored, so the value is only current if create ran that
         * callback before returning; otherwise the field still holds null or an earlier result.
         */
        OfferAnswer create() throws Exception {
            ICECreateArgs args = new ICECreateArgs();
            args.setOnSuccess(new SingleAction<ICECreateSuccessArgs>() { public void invoke(ICECreateSuccessArgs e) { offerAnswer = e.getOfferAnswer(); } });
            agent.create(args);
            return offerAnswer;
        }
    }

    /**
     * Pairing comes first so candidates found while creating offer and answer reach the other
     * side; with trade false nothing is forwarded and candidates must be added by hand.
     */
    static Peer[] link(Peer offerer, Peer answerer, boolean trade, String fingerprint) throws Exception {
        if (trade) {
            offerer.other = answerer;
            answerer.other = offerer;
        }
        OfferAnswer offer = offerer.create();
        if (fingerprint != null) {
            // Keeps "a=fingerprint:" and the hash name and replaces only the value:
            // "a=fingerprint:sha-256 0A:1B:..." becomes "a=fingerprint:sha-256 " followed by the
            // given fingerprint.
            offer.setSdpMessage(offer.getSdpMessage().replaceAll("(a=fingerprint:\\S+ )\\S+", "$1" + fingerprint));
        }
        answerer.agent.accept(new ICEAcceptArgs(offer));
        offerer.agent.accept(new ICEAcceptArgs(answerer.create()));
        return new Peer[] { offerer, answerer };
    }

    static Peer[] link(Peer offerer, Peer answerer) throws Exception {
        return link(offerer, answerer, true, null);
    }

    static Peer[] link(Stream a, Stream b) throws Exception {
        return link(new Peer(ICEAgentRole.Controlling, a, null), new Peer(ICEAgentRole.Controlled, b, null));
    }

    static VirtualAdapter adapter(String ipAddress) {
        VirtualAdapter adapter = new VirtualAdapter();
        adapter.setIPAddress(ipAddress);
        return adapter;
    }

    static Stream audio(EncryptionMode... modes) {
        Stream stream = new Stream(StreamType.Audio, new StreamFormat("opus", 48000, 2));
        stream.setEncryptionModes(modes);
        return stream;
    }

    /**
     * Waits up to 10 s for each peer to come up, sends three RTP packets whose last payload byte
     * is the index and one PLI each way, then polls up to 5 s for arrivals.
     */
    static void carriesMedia(Peer[] peers) throws Exception {
        for (Peer p : peers) {
            assertTrue("up", p.up.await(10, TimeUnit.SECONDS));
        }
        for (Peer p : peers) {
            for (int i = 0; i < 3; i++) {
                assertTrue(p.agent.sendRTP((byte)96, new RTPPacket(new byte[] { 1, 2, (byte)i })) > 0);
            }
            assertTrue(p.agent.sendRTCP((byte)96, new RTCPPacket[] { new RTCPPliPacket(1) }) > 0);
        }
        for (Peer p : peers) {
            for (int i = 0; i < 50 && (p.rtp.size() < 3 || p.rtcp.size() < 2); i++) {
                Thread.sleep(100);
            }
            assertEquals(3, p.rtp.size());
            // The third packet received carries index 2, so the last one sent arrived last.
            assertEquals(2, p.rtp.get(2).getPayload()[2]);
            // The loop waited for two RTCP packets, and the PLI must be the second of them.
            assertTrue(p.rtcp.get(1) instanceof RTCPPliPacket);
        }
    }

    static ICECandidate candidate(ICEComponent component, int port, long priority) throws Exception {
        ICECandidate candidate = new ICECandidate("127.0.0.1", port, component);
        candidate.setPriority(priority);
        return candidate;
    }

    // RFC 5245 sections 4.1.2.1 and 5.7.2: G is the controlling side's candidate; the list runs highest first.
    @Test
    public void prioritiesFollowRfc5245AndOrderTheCheckList() throws Exception {
        ICEComponent component = Stream.toICEMediaStream(audio(), 96, new IntegerHolder(0), new TransportAddress[0], 0).getComponent();
        // Type preference 126, local preference 65535, component 1: 126·2^24 + 65535·2^8 + (256 −
        // 1) = 2113929216 + 16776960 + 255 = 2130706431.
        assertEquals(2130706431L, ICECandidate.getPriority((byte)126, 65535, component));
        ICECandidate host = candidate(component, 5000, 2130706431L);
        ICECandidatePair low = new ICECandidatePair(host, candidate(component, 5001, 16777215L), component);
        ICECandidatePair high = new ICECandidatePair(host, candidate(component, 5002, 1694498815L), component);
        low.setPriority(ICEAgentRole.Controlled);
        high.setPriority(ICEAgentRole.Controlled);
        // Controlled, so G is the remote 1694498815 and D the local 2130706431: 2^32·1694498815 +
        // 2·2130706431 + 0, the last term 0 since G < D.
        assertEquals(7277816997797167102L, high.getPriority());
        high.setPriority(ICEAgentRole.Controlling);
        // Controlling makes G the local 2130706431, now greater than D, which adds the 1.
        assertEquals(7277816997797167103L, high.getPriority());
        ICECheckList checkList = new ICECheckList();
        checkList.addCandidatePair(low);
        checkList.addCandidatePair(high);
        // low was added first, yet the list returns high ahead of it.
        assertArrayEquals(new ICECandidatePair[] { high, low }, checkList.getCandidatePairs());
    }

    @Test
    public void dtlsSrtpOverLoopback() throws Exception {
        Peer[] peers = link(audio(), audio());
        carriesMedia(peers);
        for (Peer p : peers) {
            // With no server addresses given, the active pair must use a host candidate.
            assertEquals("host", p.agent.getMediaStreams()[0].getActiveCandidatePair().getLocalCandidate().getType());
            assertFalse(p.agent.getMediaStreams()[0].getClosed());
        }
    }

    @Test
    public void sdesAndNull() throws Exception {
        // Media must flow when the offerer allows only Aes128Weak and the answerer both; the
        // second link uses Null at both ends.
        carriesMedia(link(audio(EncryptionMode.Aes128Weak), audio(EncryptionMode.Aes128Weak, EncryptionMode.Default)));
        carriesMedia(link(audio(EncryptionMode.Null), audio(EncryptionMode.Null)));
    }

    @Test
    public void virtualNetwork() throws Exception {
        Peer[] peers = link(new Peer(ICEAgentRole.Controlling, audio(), adapter("127.0.0.2")), new Peer(ICEAgentRole.Controlled, audio(), adapter("127.0.0.3")));
        carriesMedia(peers);
        // Each agent sees only its own adapter's address, so the offerer's remote candidate must
        // be the answerer's 127.0.0.3.
        assertEquals("127.0.0.3", peers[0].agent.getMediaStreams()[0].getActiveCandidatePair().getRemoteCandidate().getIPAddress());
    }

    // A second disconnect, made from the first one's down, is refused and leaves the first to complete.
    @Test
    public void disconnectBringsBothDown() throws Exception {
        final Peer[] peers = link(audio(EncryptionMode.Null), audio(EncryptionMode.Null));
        carriesMedia(peers);
        final List<ICEDisconnectCompleteArgs> completed = new ArrayList<ICEDisconnectCompleteArgs>();
        final SingleAction<ICEDisconnectCompleteArgs> complete = new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs e) { completed.add(e); } };
        // Added after the Peer's own down listener; on "Done." it calls disconnect again from
        // inside the down event.
        peers[0].agent.addOnDown(new SingleAction<ICEAgentDownArgs>() { public void invoke(ICEAgentDownArgs e) {
            ICEDisconnectArgs again = new ICEDisconnectArgs("Again.");
            again.setOnComplete(complete);
            try { if ("Done.".equals(e.getReason())) peers[0].agent.disconnect(again); } catch (Exception ex) { throw new RuntimeException(ex); } } });
        ICEDisconnectArgs done = new ICEDisconnectArgs("Done.");
        done.setOnComplete(complete);
        peers[0].agent.disconnect(done);
        for (Peer p : peers) {
            assertTrue(p.downLatch.await(5, TimeUnit.SECONDS));
            assertEquals("Done.", p.down.get(0));
        }
        // Two disconnect calls still give only one down event on this side.
        assertEquals(1, peers[0].down.size());
        // The refused "Again." completes first, with an exception, before the first disconnect
        // completes without one.
        assertEquals("Again.", completed.get(0).getReason());
        assertNotNull(completed.get(0).getException());
        assertEquals("Done.", completed.get(1).getReason());
        assertNull(completed.get(1).getException());
    }

    @Test
    public void unansweredChecksFail() throws Exception {
        // Bound to a loopback port and never read, so checks sent to it get no answer.
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // trade false keeps the real candidates from flowing; the only remote candidate is the
        // silent socket.
        Peer offerer = link(new Peer(ICEAgentRole.Controlling, audio(), null), new Peer(ICEAgentRole.Controlled, audio(), null), false, null)[0];
        Candidate candidate = new Candidate();
        candidate.setSdpCandidateAttribute("a=candidate:1 1 udp 2130706431 " + InetAddress.getLoopbackAddress().getHostAddress() + " " + silent.getLocalPort() + " typ host");
        candidate.setSdpMediaIndex(new NullableInteger(0));
        assertTrue(offerer.agent.addRemoteCandidate(candidate));
        // Unanswered checks must bring the offerer down within 40 seconds.
        assertTrue(offerer.downLatch.await(40, TimeUnit.SECONDS));
        assertEquals("One or more media streams failed to initialize.", offerer.down.get(0));
        silent.close();
    }

    @Test
    public void fingerprintMismatchCarriesNoMedia() throws Exception {
        // The offer's fingerprint is replaced with the fixed value below, and the DTLS handshake
        // must then fail at both ends.
        Peer[] peers = link(new Peer(ICEAgentRole.Controlling, audio(), null), new Peer(ICEAgentRole.Controlled, audio(), null), true, "00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF");
        for (Peer p : peers) {
            assertTrue(p.downLatch.await(20, TimeUnit.SECONDS));
            assertEquals("One or more media streams failed to complete DTLS handshake.", p.down.get(0));
            // After going down, sendRTP returns -1 and no RTP was ever delivered.
            assertEquals(-1, p.agent.sendRTP((byte)96, new RTPPacket(new byte[] { 1 })));
            assertEquals(0, p.rtp.size());
        }
    }

    @Test
    public void conferenceLinkIsRefusedByTheEvaluationCheck() throws Exception {
        try {
            // Conference.link must be refused with the evaluation message.
            new Conference(audio()).link("peer");
            fail();
        }
        catch (Exception ex) {
            assertTrue(ex.getMessage().contains("The evaluation period has expired."));
        }
    }
}
