package fm.icelink;

import fm.BitAssistant;
import fm.Holder;
import fm.LockedRandomizer;

import java.util.ArrayList;

/**
 * A component of a media stream (RFC 5245 section 2): its local and remote candidates and its
 * RTP synchronization source. RTCP is multiplexed, so a stream has the one component, ID 1.
 * Host and relayed local candidates are paired with each remote candidate; reflexive ones are
 * reached through their base and not paired (RFC 5245 section 5.7.3).
 */
class ICEComponent {
    private int _componentId;
    private ICEMediaStream _mediaStream;
    private long _synchronizationSource;
    /**
     * Both candidate lists are guarded by the monitor of _candidates.
     */
    private ArrayList<ICECandidate> _candidates = new ArrayList<ICECandidate>();
    private ArrayList<ICECandidate> _remoteCandidates = new ArrayList<ICECandidate>();

    public ICEComponent(int componentId, ICEMediaStream mediaStream) {
        _componentId = componentId;
        _mediaStream = mediaStream;
        byte[] buffer = new byte[8];
        LockedRandomizer.nextBytes(buffer);
        // Reads eight random bytes big-endian and keeps the low 32 bits, so the source lies in 0
        // to 4294967295, the range of an RTP SSRC.
        _synchronizationSource = BitAssistant.toLongNetwork(buffer, 0) & 0xFFFFFFFFL;
    }

    public int getComponentId() { return _componentId; }
    public ICEMediaStream getMediaStream() { return _mediaStream; }
    public long getSynchronizationSource() { return _synchronizationSource; }

    public ICECandidate[] getCandidates() {
        synchronized (_candidates) {
            return _candidates.toArray(new ICECandidate[0]);
        }
    }

    public ICEHostCandidate[] getHostCandidates() {
        ArrayList<ICEHostCandidate> hostCandidates = new ArrayList<ICEHostCandidate>();
        for (ICECandidate candidate : getCandidates()) {
            if (candidate instanceof ICEHostCandidate) {
                hostCandidates.add((ICEHostCandidate)candidate);
            }
        }
        return hostCandidates.toArray(new ICEHostCandidate[0]);
    }

    private static boolean isPaired(ICECandidate localCandidate, ICECandidate remoteCandidate) {
        // Reflexive local candidates never pair. A pair also needs both addresses to have the same
        // LocalNetwork address type.
        return (localCandidate instanceof ICEHostCandidate || localCandidate instanceof ICERelayedCandidate) && LocalNetwork.getAddressType(localCandidate.getIPAddress()) == LocalNetwork.getAddressType(remoteCandidate.getIPAddress());
    }

    private boolean isSuppressed(ICECandidate candidate) {
        // Host candidates follow the private setting, relayed ones the relay setting, and all
        // others the public setting.
        return candidate instanceof ICEHostCandidate ? _mediaStream.getSuppressPrivateCandidates() : candidate instanceof ICERelayedCandidate ? _mediaStream.getSuppressRelayCandidates() : _mediaStream.getSuppressPublicCandidates();
    }

    private ICECandidatePair createPair(ICECandidate localCandidate, ICECandidate remoteCandidate, ICEAgentRole role) {
        ICECandidatePair pair = new ICECandidatePair(localCandidate, remoteCandidate, this);
        // Pair priority depends on the agent role, so it is set when each pair is created.
        pair.setPriority(role);
        pair.setState(ICECandidatePairState.Waiting);
        return pair;
    }

    /**
     * Adds a local candidate and gives its pairs with the known remote candidates. A candidate of
     * a kind the agent suppresses (host as private, reflexive as public, relayed) is kept but not
     * paired, and false is returned.
     */
    public boolean addCandidate(ICECandidate candidate, ICEAgent agent, Holder<ICECandidatePair[]> candidatePairs) {
        ArrayList<ICECandidatePair> pairs = new ArrayList<ICECandidatePair>();
        // The candidate is stored even when suppressed, so address lookups over local candidates
        // still find it.
        boolean suppressed = isSuppressed(candidate);
        // Both add methods hold the same lock while adding and pairing, so a local and a remote
        // candidate added at the same time are paired exactly once.
        synchronized (_candidates) {
            _candidates.add(candidate);
            for (ICECandidate remoteCandidate : _remoteCandidates) {
                if (!suppressed && isPaired(candidate, remoteCandidate)) {
                    pairs.add(createPair(candidate, remoteCandidate, agent.getRole()));
                }
            }
        }
        // The holder always gets an array; it is empty when the candidate is suppressed or no
        // remote candidate matches.
        candidatePairs.setValue(pairs.toArray(new ICECandidatePair[0]));
        return !suppressed;
    }

    /**
     * Adds a remote candidate and gives its pairs with the local candidates; a repeated address
     * gives none.
     */
    public ICECandidatePair[] addRemoteCandidate(ICECandidate remoteCandidate, ICEAgentRole role) {
        ArrayList<ICECandidatePair> pairs = new ArrayList<ICECandidatePair>();
        synchronized (_candidates) {
            for (ICECandidate candidate : _remoteCandidates) {
                // A remote address already known adds and pairs nothing, so a repeated candidate
                // makes no new pairs.
                if (candidate.hasAddress(remoteCandidate.getIPAddress(), remoteCandidate.getPort())) {
                    return new ICECandidatePair[0];
                }
            }
            _remoteCandidates.add(remoteCandidate);
            for (ICECandidate candidate : _candidates) {
                // Suppression is checked now, so any setting changed since the local candidate was
                // added applies.
                if (!isSuppressed(candidate) && isPaired(candidate, remoteCandidate)) {
                    pairs.add(createPair(candidate, remoteCandidate, role));
                }
            }
        }
        return pairs.toArray(new ICECandidatePair[0]);
    }
}
