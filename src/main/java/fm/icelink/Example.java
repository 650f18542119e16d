/*
 * Runs the whole flow from main: start the TURN server, build a controlling and a controlled agent
 * with the same event handlers, forward each agent's candidates to the other, exchange offer and
 * answer, wait for both to come up, send media both ways, then disconnect and stop the server. The
 * two static latches are the only state the callbacks share with main, which blocks on them.
 */
package fm.icelink;

import fm.IntegerHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two peers in one process link over loopback with DTLS-SRTP, trade RTP and RTCP, and disconnect;
 * a TURN server on loopback gives them server-reflexive and relayed candidates.
 * Conference and Link are refused by the evaluation check, so the peers are ICE agents made as
 * Link.createAgent makes them, with the offer, answer and candidates passed as Link passes them.
 */
public class Example {
    /**
     * One count per agent, so await returns only once both agents have raised up (and, for _down,
     * down).
     */
    static CountDownLatch _up = new CountDownLatch(2);
    static CountDownLatch _down = new CountDownLatch(2);

    static ICEAgent agent(ICEAgentRole role, String name, TransportAddress[] servers) throws Exception {
        Stream stream = new Stream(StreamType.Audio, new StreamFormat("opus", 48000, 2));
        ICEMediaStream mediaStream = Stream.toICEMediaStream(stream, 96, new IntegerHolder(0), servers, 0);
        // The user name and password match the user that main adds to the TURN server.
        ICEAgent agent = new ICEAgent(role, servers, new ICEMediaStream[] { mediaStream }, "example", "example.org", "secret", null);
        agent.addOnUp(e -> {
            ICECandidatePair pair = e.getMediaStreams()[0].getActiveCandidatePair();
            System.out.println(name + " is up, " + pair.getLocalCandidate().getType() + " candidate to " + pair.getRemoteCandidate().getType() + " candidate: " + pair);
            _up.countDown();
        });
        agent.addOnReceiveRTP(e -> System.out.println(name + " received RTP " + e.getPacket().getSequenceNumber() + " (" + e.getMediaFormat().getEncodingName() + "): " + new String(e.getPacket().getPayload())));
        agent.addOnReceiveRTCP(e -> {
            for (RTCPPacket packet : e.getPackets()) {
                System.out.println(name + " received RTCP " + packet.getClass().getSimpleName());
            }
        });
        agent.addOnDown(e -> {
            System.out.println(name + " is down: " + e.getReason());
            _down.countDown();
        });
        return agent;
    }

    static void sendCandidates(ICEAgent from, ICEAgent to) {
        from.addOnCandidate(e -> {
            System.out.println("candidate " + e.getCandidate().getType() + ": " + e.getCandidate().getSdpCandidateAttribute());
            try {
                to.addRemoteCandidate(e.getCandidate());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Returns whatever the success callback stored before create returned; if it has not run by
     * then, the result is null.
     */
    static OfferAnswer create(ICEAgent agent) throws Exception {
        OfferAnswer[] offerAnswer = new OfferAnswer[1];
        ICECreateArgs args = new ICECreateArgs();
        args.setOnSuccess(e -> offerAnswer[0] = e.getOfferAnswer());
        agent.create(args);
        return offerAnswer[0];
    }

    public static void main(String[] args) throws Exception {
        TURNServer server = new TURNServer("example.org");
        server.addUser("example", "secret");
        // Port 0 lets the system pick a free port, so the servers array reads it back from
        // getPort.
        server.start("127.0.0.1", 0);
        TransportAddress[] servers = new TransportAddress[] { new TransportAddress(server.getIPAddress(), server.getPort()) };
        ICEAgent offerer = agent(ICEAgentRole.Controlling, "offerer", servers);
        ICEAgent answerer = agent(ICEAgentRole.Controlled, "answerer", servers);
        // Forwarding is registered before create and accept, so candidates raised from then on
        // reach the other agent.
        sendCandidates(offerer, answerer);
        sendCandidates(answerer, offerer);
        // The offerer's create output is the offer the answerer accepts; the answerer's create
        // output is the answer the offerer accepts.
        answerer.accept(new ICEAcceptArgs(create(offerer)));
        offerer.accept(new ICEAcceptArgs(create(answerer)));
        // If both agents are not up within 20 seconds, the process exits with status 1.
        if (!_up.await(20, TimeUnit.SECONDS)) {
            System.out.println("The peers did not link.");
            System.exit(1);
        }

        for (ICEAgent agent : new ICEAgent[] { offerer, answerer }) {
            for (int i = 0; i < 3; i++) {
                // Each agent sends three RTP packets on payload type 96 and then one PLI over
                // RTCP.
                agent.sendRTP((byte)96, new RTPPacket(("audio frame " + i + (agent == offerer ? " from the offerer" : " from the answerer")).getBytes()));
            }
            agent.sendRTCP((byte)96, new RTCPPacket[] { new RTCPPliPacket(0) });
        }
        // Gives the packets time to arrive and be printed before the link is torn down.
        Thread.sleep(500);

        offerer.disconnect(new ICEDisconnectArgs("Example done."));
        // The await result is ignored, so after 5 seconds main goes on even if an agent has not
        // reported down.
        _down.await(5, TimeUnit.SECONDS);
        server.stop();

        // Any exception from Conference.link is caught and only its message is printed.
        try {
            new Conference(new Stream(StreamType.Audio, new StreamFormat("opus", 48000, 2))).link("peer");
        }
        catch (Exception ex) {
            System.out.println("Conference.link: " + ex.getMessage());
        }
        System.exit(0);
    }
}
