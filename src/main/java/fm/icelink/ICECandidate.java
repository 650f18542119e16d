/*
 * Models an ICE candidate as a transport address tied to a component, and computes its priority,
 * foundation and redundancy key and converts it to and from the SDP candidate attribute. Local
 * candidates get their priority from setPriority and derive foundation and related address from
 * their base. fromSDPCandidateAttribute instead sets type, foundation, priority and related
 * address directly from the peer's attribute, so they are kept rather than computed. toCandidate
 * wraps the SDP form with the stream's media index for signalling.
 */
package fm.icelink;

import fm.NullableInteger;

/**
 * An ICE candidate (RFC 5245 section 4.1): a transport address of a component with its type,
 * foundation, priority and base. Local kinds are subclasses; remote candidates read from SDP are
 * plain instances that keep the parsed type, foundation and priority.
 */
class ICECandidate extends TransportAddress {
    private ICEComponent _component;
    /**
     * A candidate is its own base until setBaseCandidate changes it; getRelatedAddress treats a
     * base other than this as a derived candidate.
     */
    private ICECandidate _baseCandidate = this;
    private ICECandidate _hostCandidate;
    private long _priority;
    private String _type;
    private String _foundation;
    private TransportAddress _relatedAddress;

    public ICECandidate(String ipAddress, int port, ICEComponent component) throws Exception {
        super(ipAddress, port);
        _component = component;
    }

    public ICEComponent getComponent() { return _component; }
    public ICECandidate getBaseCandidate() { return _baseCandidate; }
    public void setBaseCandidate(ICECandidate value) { _baseCandidate = value; }
    public ICECandidate getHostCandidate() { return _hostCandidate; }
    public void setHostCandidate(ICECandidate value) { _hostCandidate = value; }
    public long getPriority() { return _priority; }
    public void setPriority(long value) { _priority = value; }

    /**
     * RFC 5245 section 4.1.2.1: (2^24)*type preference + (2^8)*local preference + (256 - component ID).
     */
    public void setPriority(byte typePreference, int localPreference) {
        _priority = getPriority(typePreference, localPreference, _component);
    }

    static long getPriority(byte typePreference, int localPreference, ICEComponent component) {
        // Example: type preference 126, local preference 65535, component ID 1 gives 2113929216 +
        // 16776960 + 255 = 2130706431.
        return ((long)typePreference << 24) + ((long)localPreference << 8) + (256 - component.getComponentId());
    }

    /**
     * The SDP candidate type (host, srflx, prflx or relay).
     */
    public String getType() {
        // Relayed candidates report the relay type whatever _type holds; others return _type,
        // which is null unless setType or SDP parsing set it.
        return this instanceof ICERelayedCandidate ? SDPCandidateType.getRelayed() : _type;
    }

    public TransportAddress getServerAddress() { return null; }

    /**
     * Same for candidates of one type, base IP and server (RFC 5245 section 4.1.1.3).
     */
    public String getFoundation() {
        // Computed once and cached; the hex hash covers type, base IP and server IP, where the
        // server part is empty when getServerAddress returns null, as it does in this class.
        if (_foundation == null) {
            TransportAddress server = getServerAddress();
            _foundation = Integer.toHexString((getType() + " " + _baseCandidate.getIPAddress() + " " + (server == null ? "" : server.getIPAddress())).hashCode());
        }
        return _foundation;
    }

    /**
     * A candidate is redundant when its address and its base equal another's (RFC 5245 section 4.1.3).
     */
    public String getRedundancyKey() {
        return getIPAddress() + ":" + getPort() + " " + _baseCandidate.getIPAddress() + ":" + _baseCandidate.getPort();
    }

    private TransportAddress getRelatedAddress() {
        // Relayed uses its mapped address, a derived candidate uses its base, and a self-based
        // candidate falls back to the parsed related address, which is null for local ones.
        if (this instanceof ICERelayedCandidate) {
            return ((ICERelayedCandidate)this).getMappedAddress();
        }
        return _baseCandidate != this ? _baseCandidate : _relatedAddress;
    }

    public SDPCandidateAttribute toSDPCandidateAttribute() throws Exception {
        TransportAddress related = getRelatedAddress();
        // Without a related address the attribute gets a null address and port 0.
        return new SDPCandidateAttribute(getFoundation(), _component.getComponentId(), "udp", getPriority(), getIPAddress(), getPort(), getType(), related == null ? null : related.getIPAddress(), related == null ? 0 : related.getPort());
    }

    public static ICECandidate fromSDPCandidateAttribute(SDPCandidateAttribute attribute, ICEComponent component) throws Exception {
        ICECandidate candidate = new ICECandidate(attribute.getConnectionAddress(), attribute.getPort(), component);
        candidate._type = attribute.getCandidateType();
        candidate._foundation = attribute.getFoundation();
        candidate._priority = attribute.getPriority();
        if (attribute.getRelatedAddress() != null) {
            candidate._relatedAddress = new TransportAddress(attribute.getRelatedAddress(), attribute.getRelatedPort());
        }
        return candidate;
    }

    public Candidate toCandidate() throws Exception {
        Candidate candidate = new Candidate();
        candidate.setSdpCandidateAttribute(toSDPCandidateAttribute().toString());
        candidate.setSdpMediaIndex(new NullableInteger(_component.getMediaStream().getIndex()));
        return candidate;
    }

    void setType(String value) { _type = value; }

    boolean hasAddress(String ipAddress, int port) {
        // Compares the port and the IP, and treats two null IPs as equal.
        return port == getPort() && (ipAddress == null ? getIPAddress() == null : ipAddress.equals(getIPAddress()));
    }

    @Override
    public String toString() {
        return getType() + " " + getIPAddress() + ":" + getPort();
    }
}
