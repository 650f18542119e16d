package fm.icelink;

import fm.CallbackState;
import fm.DateExtensions;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;

/**
 * A local and a remote candidate of one component (RFC 5245 section 5.7): its priority for the
 * agent's role, check state, the valid pair its check produced, nomination, and the keep-alives
 * (RFC 5245 section 10) sent on it once it carries the media.
 */
class ICECandidatePair {
    /**
     * A keep-alive check goes out when nothing was sent for 5 seconds, well inside the 15-second
     * window after which the peer's stream counts as dead.
     */
    private static long _keepAliveTicks = 50000000L;
    /**
     * Milliseconds between checks of whether a keep-alive is due.
     */
    private static int _keepAliveInterval = 1000;

    private ICECandidate _localCandidate;
    private ICECandidate _remoteCandidate;
    private ICEComponent _component;
    private long _priority;
    /**
     * Volatile, because check transactions and timers read and write it from other threads.
     */
    private volatile ICECandidatePairState _state = ICECandidatePairState.Frozen;
    private boolean _valid;
    private volatile boolean _nominated;
    private volatile boolean _useCandidateReceived;
    private ICECandidatePair _validPair;
    private volatile long _lastSentTicks;
    private boolean _keepingAlive;
    private TimeoutTimer _keepAliveTimer;
    private Object _keepAliveLock = new Object();

    public ICECandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate, ICEComponent component) {
        _localCandidate = localCandidate;
        _remoteCandidate = remoteCandidate;
        _component = component;
    }

    public ICECandidate getLocalCandidate() { return _localCandidate; }
    public ICECandidate getRemoteCandidate() { return _remoteCandidate; }
    public ICEComponent getComponent() { return _component; }
    public long getPriority() { return _priority; }
    public ICECandidatePairState getState() { return _state; }
    public void setValid(boolean value) { _valid = value; }
    public ICECandidatePair getValidPair() { return _validPair; }
    public void setValidPair(ICECandidatePair value) { _validPair = value; }
    public boolean getNominated() { return _nominated; }
    public void setNominated(boolean value) { _nominated = value; }
    public boolean getUseCandidateReceived() { return _useCandidateReceived; }
    public void setUseCandidateReceived(boolean value) { _useCandidateReceived = value; }

    /**
     * RFC 5245 section 5.7.2: 2^32*MIN(G,D) + 2*MAX(G,D) + (G>D?1:0), where G is the controlling
     * agent's candidate priority and D the controlled agent's.
     */
    public void setPriority(ICEAgentRole role) {
        long g = role == ICEAgentRole.Controlling ? _localCandidate.getPriority() : _remoteCandidate.getPriority();
        long d = role == ICEAgentRole.Controlling ? _remoteCandidate.getPriority() : _localCandidate.getPriority();
        // Example: G 10 and D 5 give 5 * 2^32 + 20 + 1 = 21474836501. This fits a signed long as
        // long as both priorities stay below 2^31.
        _priority = (Math.min(g, d) << 32) + 2 * Math.max(g, d) + (g > d ? 1 : 0);
    }

    public void setState(ICECandidatePairState value) {
        _state = value;
        // Every call with Failed notifies the check list, including a repeat call.
        if (value == ICECandidatePairState.Failed) {
            ICEMediaStream mediaStream = _component.getMediaStream();
            mediaStream.getCheckList().candidatePairFailed(mediaStream.getAgent());
        }
    }

    /**
     * A connectivity check (RFC 5245 section 7.1.2): USERNAME "peer:local", PRIORITY of a
     * peer-reflexive candidate on this base, the role with the tie breaker, USE-CANDIDATE from
     * a controlling agent (aggressive nomination), signed with the peer's password.
     */
    public STUNBindingRequest createBindingRequest() throws Exception {
        ICEMediaStream mediaStream = _component.getMediaStream();
        ICEAgent agent = mediaStream.getAgent();
        STUNBindingRequest request = new STUNBindingRequest();
        request.setUsername(new STUNUsernameAttribute(mediaStream.getPeerUsername() + ":" + mediaStream.getUsername()));
        // The local candidate's host candidate must be an ICEHostCandidate; otherwise the cast
        // throws.
        request.setPriority(new STUNPriorityAttribute(ICECandidate.getPriority(ICEPeerReflexiveCandidate._typePreference, ((ICEHostCandidate)_localCandidate.getHostCandidate()).getLocalPreference(), _component)));
        if (agent.getRole() == ICEAgentRole.Controlling) {
            request.setIceControlling(new STUNIceControllingAttribute(agent.getTieBreaker()));
            // A controlling agent puts USE-CANDIDATE on every check.
            request.setUseCandidate(new STUNUseCandidateAttribute());
        }
        else {
            request.setIceControlled(new STUNIceControlledAttribute(agent.getTieBreaker()));
        }
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(mediaStream.getPeerPassword())));
        request.setFingerprint(new STUNFingerprintAttribute());
        return request;
    }

    public void notifyDataSent() {
        _lastSentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
    }

    public void startKeepAlive() {
        synchronized (_keepAliveLock) {
            _keepingAlive = true;
            // Resetting the last-sent time makes the first keep-alive check wait the full 5
            // seconds.
            notifyDataSent();
            scheduleKeepAlive();
        }
    }

    private void scheduleKeepAlive() {
        _keepAliveTimer = new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object state) { try { keepAlive(); } catch (Exception ex) { Log.debug("Could not send keep-alive.", ex); } } }, null);
        _keepAliveTimer.start(_keepAliveInterval);
    }

    /**
     * Also keeps a relayed local candidate's allocation refreshed.
     */
    private void keepAlive() throws Exception {
        synchronized (_keepAliveLock) {
            if (!_keepingAlive) {
                return;
            }
            // A tick reschedules under the same lock that stopKeepAlive takes. So once the flag is
            // cleared no new timer starts, and the timer stopKeepAlive stops is always the latest
            // one.
            scheduleKeepAlive();
        }
        TransportAddress turnRelay = null;
        if (_localCandidate instanceof ICERelayedCandidate) {
            turnRelay = ((ICERelayedCandidate)_localCandidate).getServerAddress();
            ((ICERelayedCandidate)_localCandidate).refresh();
        }
        if (DateExtensions.getTicks(DateExtensions.getUtcNow()) - _lastSentTicks > _keepAliveTicks) {
            notifyDataSent();
            ICESendRequestArgs args = new ICESendRequestArgs(createBindingRequest(), _remoteCandidate);
            // One attempt only, because a lost keep-alive is covered by the next one.
            args.setMaxAttempts(1);
            // For a relayed local candidate the check goes through its TURN server; otherwise
            // turnRelay stays null.
            args.setTurnRelay(turnRelay);
            ((ICEHostCandidate)_localCandidate.getHostCandidate()).getMessageBroker().sendRequest(args);
        }
    }

    /**
     * Stops the keep-alives; a relayed local candidate releases its allocation before the
     * callback runs.
     */
    public void stopKeepAlive(CallbackState callbackState) throws Exception {
        synchronized (_keepAliveLock) {
            _keepingAlive = false;
            if (_keepAliveTimer != null) {
                _keepAliveTimer.stop();
            }
        }
        // The callback runs in either branch. For a relayed candidate it runs through deallocate.
        if (_localCandidate instanceof ICERelayedCandidate) {
            ((ICERelayedCandidate)_localCandidate).deallocate(callbackState);
        }
        else {
            callbackState.execute();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ICECandidatePair)) {
            return false;
        }
        ICECandidatePair pair = (ICECandidatePair)obj;
        // Equality uses only the two addresses and ports, not the component or the state.
        return pair._localCandidate.hasAddress(_localCandidate.getIPAddress(), _localCandidate.getPort()) && pair._remoteCandidate.hasAddress(_remoteCandidate.getIPAddress(), _remoteCandidate.getPort());
    }

    @Override
    public int hashCode() {
        // This uses ports only, which stays consistent with equals because equal pairs have equal
        // ports.
        return _localCandidate.getPort() * 31 + _remoteCandidate.getPort();
    }

    @Override
    public String toString() {
        return _localCandidate.toString() + " -> " + _remoteCandidate.toString();
    }
}
