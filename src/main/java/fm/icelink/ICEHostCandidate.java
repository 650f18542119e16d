package fm.icelink;

import fm.UdpSocket;

/**
 * A host candidate: the address of a socket bound on a local (or virtual) adapter. It is its own
 * base, owns the message broker every candidate built on it sends through, and hands what the
 * broker receives to its media stream, as from its relayed candidate when it came through TURN.
 */
class ICEHostCandidate extends ICECandidate {
    /**
     * 126 is the host type preference RFC 5245 recommends, above 110 for peer-reflexive.
     */
    private static byte _typePreference = 126;
    private UdpSocket _socket;
    private VirtualUdpSocket _virtualSocket;
    private ICEMediaStream _mediaStream;
    private ICEMessageBroker _messageBroker;
    private ICERelayedCandidate _relayedCandidate;
    private long _adapterSpeed;
    private int _localPreference;

    public ICEHostCandidate(UdpSocket socket, VirtualUdpSocket virtualSocket, ICEMediaStream mediaStream, ICEComponent component, long adapterSpeed) throws Exception, TLSFatalAlert {
        // Address and port come from the real socket when there is one, otherwise from the virtual
        // socket. Both being null throws.
        super(socket != null ? socket.getLocalIPAddress() : virtualSocket.getLocalIPAddress(), socket != null ? socket.getLocalPort() : virtualSocket.getLocalPort(), component);
        // A host candidate is its own host; peer-reflexive candidates built on it name it as
        // theirs.
        setHostCandidate(this);
        setType(SDPCandidateType.getHost());
        _socket = socket;
        _virtualSocket = virtualSocket;
        _mediaStream = mediaStream;
        _adapterSpeed = adapterSpeed;
        // Created last, so the candidate handed to the broker already has its sockets, stream and
        // speed set.
        _messageBroker = new ICEMessageBroker(socket, virtualSocket, this);
    }

    public UdpSocket getSocket() { return _socket; }
    public VirtualUdpSocket getVirtualSocket() { return _virtualSocket; }
    public ICEMessageBroker getMessageBroker() { return _messageBroker; }
    public long getAdapterSpeed() { return _adapterSpeed; }
    public void setRelayedCandidate(ICERelayedCandidate value) { _relayedCandidate = value; }
    public int getLocalPreference() { return _localPreference; }

    public void setLocalPreference(int value) {
        _localPreference = value;
        // Peer-reflexive candidates on this host reuse this local preference with their own type
        // preference.
        setPriority(_typePreference, value);
    }

    private ICECandidate getLocalCandidate(boolean isRelayed) {
        // Traffic that came through TURN goes to the relayed candidate when one is set; otherwise
        // it goes to this host.
        return isRelayed && _relayedCandidate != null ? _relayedCandidate : this;
    }

    /**
     * With private and public candidates suppressed only relayed checks are answered.
     */
    void raiseRequest(STUNMessage request, TransportAddress remoteAddress, boolean isRelayed, int discardedPacketCount) throws Exception, TLSFatalAlert {
        // Relayed requests always pass. Direct ones are dropped only when private and public
        // candidates are both suppressed.
        if (isRelayed || !_mediaStream.getSuppressPrivateCandidates() || !_mediaStream.getSuppressPublicCandidates()) {
            _mediaStream.raiseRequest(request, getLocalCandidate(isRelayed), remoteAddress);
        }
    }

    void raiseData(byte[] data, TransportAddress remoteAddress, boolean isRelayed, int discardedPacketCount) throws Exception {
        // Unlike requests, data and DTLS are passed on whatever the suppression settings.
        _mediaStream.raiseData(data, getLocalCandidate(isRelayed), remoteAddress);
    }

    void raiseDtls(byte[] data, TransportAddress remoteAddress, boolean isRelayed, int discardedPacketCount) {
        _mediaStream.raiseDtls(data, getLocalCandidate(isRelayed), remoteAddress);
    }

    boolean raiseSendData(byte[] data, TransportAddress address, TransportAddress turnRelay) throws Exception {
        return _mediaStream.raiseSendData();
    }

    boolean raiseSendRequest(ICESendRequestArgs sendRequestArgs) throws Exception {
        return _mediaStream.raiseSendRequest();
    }

    boolean raiseSendResponse(ICESendResponseArgs sendResponseArgs) throws Exception {
        return _mediaStream.raiseSendResponse();
    }
}
