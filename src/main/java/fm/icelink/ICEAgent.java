/*
 * Runs one ICE session: it builds or answers the SDP offer, gathers local candidates, checks
 * candidate pairs and passes RTP and RTCP between the application and the negotiated media
 * streams. create and accept may be called in either order, and each may be called only once.
 * Whichever one finishes second starts doICE, which fills in the peer credentials, initializes
 * every stream, marks its checklist Running and starts the check thread. _state is guarded by
 * _stateLock and moves from Inactive to Running, then Completing, then Completed; a failure sets
 * Failed and disconnect sets Inactive. Peer packets and close notices that arrive before
 * Completing are queued and replayed by concludeProcessing. Local candidates are held back until
 * the peer is ready.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.CallbackState;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Interactive Connectivity Establishment (ICE) agent.
 */
class ICEAgent extends Dynamic {

    /**
     * Created in the constructor but started only by doICE; disconnect and finalProcessing stop
     * it.
     */
    private ICECheckThread _checkThread;

    /**
     * Set once by create under _stateLock. When it is non-null, accept treats the incoming SDP as
     * an answer to this side's offer.
     */
    private ICECreateArgs _createArgs;

    /**
     * Set once by accept under _stateLock. When it is non-null, create builds an answer from
     * _acceptMessage instead of an offer from _desiredMediaStreams.
     */
    private ICEAcceptArgs _acceptArgs;

    /**
     * The peer's parsed SDP. create reads its media descriptions when answering, and doICE reads
     * its session-level ufrag and password.
     */
    private SDPMessage _acceptMessage;

    /**
     * Stored by gatherCandidatesEarly and invoked once by gatherCandidatesEarlyTimeout with the
     * candidates collected so far.
     */
    private DoubleAction<ICECandidate[], SDPMessage> _gatherCandidatesEarlyCallback;

    private TimeoutTimer _earlyCandidatesTimer = null;

    /**
     * Filled by processCandidate while early candidates are on, and copied out at timeout. Every
     * access goes through _earlyCandidateResultsLock.
     */
    private ArrayList<ICECandidate> _earlyCandidateResults = new ArrayList<ICECandidate>();

    private Object _earlyCandidateResultsLock = new Object();

    /**
     * One certificate shared by every DTLS stream. It is created the first time a stream needs it,
     * in the constructor or in processOfferedMediaStreams.
     */
    private Certificate _dtlsCertificate;

    /**
     * The streams passed to the constructor. When offering they become the local streams as they
     * are. When answering they serve only as templates, matched to offered streams by media type.
     */
    private ICEMediaStream[] _desiredMediaStreams;

    /**
     * The negotiated local streams. Position i matches SDP media description i, and
     * addRemoteCandidate, addEarlyRemoteCandidates and gatheredCandidatesEarly all index on that.
     */
    private ArrayList<ICEMediaStream> __mediaStreams = new ArrayList<ICEMediaStream>();

    /**
     * Lookup by RTP payload type, which is a 7-bit field, so 128 slots cover 0–127. Filled by
     * buildMediaStreamsByFormat and read by sendRTP and sendRTCP.
     */
    private ICEMediaStream[] _mediaStreamsByFormat = new ICEMediaStream[128];

    private TransportAddress[] _serverAddresses;

    private VirtualAdapter[] _virtualAdapters;

    private String _turnUsername;

    private String _turnPassword;

    /**
     * The ICE ufrag given to every stream. Paired with the peer's ufrag, it forms the STUN
     * username checked in raisePeerRequest.
     */
    private String _generatedUsername;

    /**
     * Derived from _generatedUsername. It is the source of the short-term key that checks inbound
     * requests and signs responses.
     */
    private String _generatedPassword;

    private String _turnRealm;

    private String _generatedCname;

    /**
     * Guards _state, the one-time registration of create, accept and disconnect, and the three
     * peer queues. It is held while concludeProcessing replays those queues.
     */
    private Object _stateLock = new Object();

    /**
     * Inactive until doICE, Running during checks, Completing once every stream is nominated,
     * Completed after finalProcessing. Failed comes from concludeProcessing, and disconnect resets
     * it to Inactive.
     */
    private ICEAgentState _state;

    private SingleAction<ICEAgentInitArgs> _onInit;

    private SingleAction<ICEAgentCandidateArgs> _onCandidate;

    private SingleAction<ICEAgentDownArgs> _onDown;

    private SingleAction<ICEAgentUpArgs> _onUp;

    private SingleAction<ICEAgentReceiveRTPArgs> _onReceiveRTP;

    private SingleAction<ICEAgentReceiveRTCPArgs> _onReceiveRTCP;

    /**
     * Stays false until doICE has started checks. Until then raiseLocalCandidate queues candidates
     * instead of raising them.
     */
    private boolean _peerReady = false;

    /**
     * Held by doICE while it sets _peerReady and drains the candidate queue, and by the slow path
     * of raiseLocalCandidate.
     */
    private Object _peerReadyLock = new Object();

    private ArrayList<ICELocalCandidateArgs> _candidateArgsQueue = new ArrayList<ICELocalCandidateArgs>();

    /**
     * This queue and the next two collect peer traffic while _state is neither Completing nor
     * Completed. concludeProcessing replays them in order after raising up.
     */
    private ArrayList<ICEPeerRTPPacketArgs> _peerRTPPacketArgsQueue = new ArrayList<ICEPeerRTPPacketArgs>();

    private ArrayList<ICEPeerRTCPPacketsArgs> _peerRTCPPacketsArgsQueue = new ArrayList<ICEPeerRTCPPacketsArgs>();

    private ArrayList<ICEPeerCloseArgs> _peerCloseArgsQueue = new ArrayList<ICEPeerCloseArgs>();

    /**
     * The single disconnect in progress, or null. A second disconnect is refused while this is
     * set, and disconnectComplete or the failure path of disconnect clears it.
     */
    private ICEDisconnectArgs _disconnectArgs;

    /**
     * The number of stream close callbacks still pending. disconnect sets it to the stream count,
     * and each disconnectComplete takes one off under _disconnectLock.
     */
    private int _disconnectsRemaining = 0;

    private Object _disconnectLock = new Object();

    private ICEAgentRole _role;

    private boolean _earlyCandidates;

    private int _earlyCandidatesTimeout;

    /**
     * A random 64-bit value from the constructor, used in ICE role conflict resolution.
     */
    private long _tieBreaker;

    private boolean _suppressPrivateCandidates;

    private boolean _suppressPublicCandidates;

    private boolean _suppressRelayCandidates;

    /**
     * Gets earlyCandidates. If true, local candidates discovered before the
     * timeout are added to the created SDP message as candidate attributes
     * instead of being raised individually.
     */
    boolean getEarlyCandidates() { return _earlyCandidates; }

    /**
     * Sets earlyCandidates. If true, local candidates discovered before the
     * timeout are added to the created SDP message as candidate attributes
     * instead of being raised individually.
     */
    void setEarlyCandidates(boolean value) {
        _earlyCandidates = value;
    }

    /**
     * Gets earlyCandidatesTimeout. The amount of time (in milliseconds) to
     * wait for local candidate discovery before the SDP message is completed
     * with the candidates found so far.
     */
    int getEarlyCandidatesTimeout() { return _earlyCandidatesTimeout; }

    /**
     * Sets earlyCandidatesTimeout. The amount of time (in milliseconds) to
     * wait for local candidate discovery before the SDP message is completed
     * with the candidates found so far.
     */
    void setEarlyCandidatesTimeout(int value) { _earlyCandidatesTimeout = value; }

    /**
     * Gets the media streams.
     */
    public ICEMediaStream[] getMediaStreams() {
        // Returns a new array each call, so callers can reorder or replace entries without
        // touching __mediaStreams.
        return __mediaStreams.toArray(new ICEMediaStream[0]);
    }

    /**
     * The role of the local ICE agent.
     */
    public ICEAgentRole getRole() { return _role; }
    private void setRole(ICEAgentRole value) { _role = value; }

    /**
     * Gets ServerAddresses.
     */
    public TransportAddress[] getServerAddresses() { return _serverAddresses; }
    private void setServerAddresses(TransportAddress[] value) { _serverAddresses = value; }

    /**
     * @hidden
     */
    VirtualAdapter[] getVirtualAdapters() { return _virtualAdapters; }
    void setVirtualAdapters(VirtualAdapter[] value) { _virtualAdapters = value; }

    /**
     * The random tie breaker value assigned to the ICE agent.
     */
    long getTieBreaker() { return _tieBreaker; }
    private void setTieBreaker(long value) { _tieBreaker = value; }

    /**
     * Gets whether local candidates with private IP addresses are excluded.
     */
    public boolean getSuppressPrivateCandidates() { return _suppressPrivateCandidates; }

    /**
     * Sets whether local candidates with private IP addresses are excluded.
     */
    public void setSuppressPrivateCandidates(boolean value) { _suppressPrivateCandidates = value; }

    /**
     * Gets whether local candidates with public IP addresses are excluded.
     */
    public boolean getSuppressPublicCandidates() { return _suppressPublicCandidates; }

    /**
     * Sets whether local candidates with public IP addresses are excluded.
     */
    public void setSuppressPublicCandidates(boolean value) { _suppressPublicCandidates = value; }

    /**
     * Gets whether relayed candidates are excluded.
     */
    public boolean getSuppressRelayCandidates() { return _suppressRelayCandidates; }

    /**
     * Sets whether relayed candidates are excluded.
     */
    public void setSuppressRelayCandidates(boolean value) { _suppressRelayCandidates = value; }

    /**
     * Raised to indicate that the ICE agent is ready to initialize.
     */
    public void addOnInit(SingleAction<ICEAgentInitArgs> value) { _onInit = (SingleAction<ICEAgentInitArgs>)Delegate.combine(_onInit, value); }

    /**
     * Raised to indicate that the ICE agent is ready to initialize.
     */
    public void removeOnInit(SingleAction<ICEAgentInitArgs> value) { _onInit = (SingleAction<ICEAgentInitArgs>)Delegate.remove(_onInit, value); }

    /**
     * Raised whenever a new candidate is discovered.
     */
    public void addOnCandidate(SingleAction<ICEAgentCandidateArgs> value) { _onCandidate = (SingleAction<ICEAgentCandidateArgs>)Delegate.combine(_onCandidate, value); }

    /**
     * Raised whenever a new candidate is discovered.
     */
    public void removeOnCandidate(SingleAction<ICEAgentCandidateArgs> value) { _onCandidate = (SingleAction<ICEAgentCandidateArgs>)Delegate.remove(_onCandidate, value); }

    /**
     * Raised when the agent goes down.
     */
    public void addOnDown(SingleAction<ICEAgentDownArgs> value) { _onDown = (SingleAction<ICEAgentDownArgs>)Delegate.combine(_onDown, value); }

    /**
     * Raised when the agent goes down.
     */
    public void removeOnDown(SingleAction<ICEAgentDownArgs> value) { _onDown = (SingleAction<ICEAgentDownArgs>)Delegate.remove(_onDown, value); }

    /**
     * Raised when ICE has succeeded, with the media streams.
     */
    public void addOnUp(SingleAction<ICEAgentUpArgs> value) { _onUp = (SingleAction<ICEAgentUpArgs>)Delegate.combine(_onUp, value); }

    /**
     * Raised when ICE has succeeded, with the media streams.
     */
    public void removeOnUp(SingleAction<ICEAgentUpArgs> value) { _onUp = (SingleAction<ICEAgentUpArgs>)Delegate.remove(_onUp, value); }

    /**
     * Raised whenever an RTP packet is received from the peer.
     */
    public void addOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value) { _onReceiveRTP = (SingleAction<ICEAgentReceiveRTPArgs>)Delegate.combine(_onReceiveRTP, value); }

    /**
     * Raised whenever an RTP packet is received from the peer.
     */
    public void removeOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value) { _onReceiveRTP = (SingleAction<ICEAgentReceiveRTPArgs>)Delegate.remove(_onReceiveRTP, value); }

    /**
     * Raised whenever RTCP packets are received from the peer.
     */
    public void addOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value) { _onReceiveRTCP = (SingleAction<ICEAgentReceiveRTCPArgs>)Delegate.combine(_onReceiveRTCP, value); }

    /**
     * Raised whenever RTCP packets are received from the peer.
     */
    public void removeOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value) { _onReceiveRTCP = (SingleAction<ICEAgentReceiveRTCPArgs>)Delegate.remove(_onReceiveRTCP, value); }

    /**
     * @hidden
     */
    public ICEAgent(ICEAgentRole role, TransportAddress[] serverAddresses, ICEMediaStream[] mediaStreams, String turnUsername, String turnRealm, String turnPassword, Certificate dtlsCertificate) throws Exception, TLSFatalAlert {
        // The role never changes after this; candidate pair priorities in raisePeerRequest and
        // nomination handling depend on it.
        this.setRole(role);
        // A null server list becomes an empty array, so the loops in gatherCandidates run zero
        // times and the address family falls back to IPv4.
        this.setServerAddresses(serverAddresses != null ? serverAddresses : new TransportAddress[0]);
        _desiredMediaStreams = mediaStreams;
        // Null TURN credentials become empty strings, so discoverCandidates always receives
        // non-null values.
        _turnUsername = turnUsername != null ? turnUsername : StringExtensions.empty;
        _turnRealm = turnRealm != null ? turnRealm : StringExtensions.empty;
        _turnPassword = turnPassword != null ? turnPassword : StringExtensions.empty;
        _dtlsCertificate = dtlsCertificate;
        // The cname is made with the same generator as the ufrag. The password is derived from the
        // freshly generated username.
        _generatedCname = SDPIceUfragAttribute.generateUfrag();
        _generatedUsername = SDPIceUfragAttribute.generateUfrag();
        _generatedPassword = SDPIcePasswordAttribute.generatePassword(_generatedUsername);

        // mediaStreams must be non-null, because the loop dereferences it. Each desired stream
        // gets a back-reference to this agent and the shared cname, ufrag and password.
        for (ICEMediaStream stream : _desiredMediaStreams) {
            stream.setAgent(this);
            stream.setCname(_generatedCname);
            stream.setUsername(_generatedUsername);
            stream.setPassword(_generatedPassword);
            // For a DTLS stream, a certificate is generated only if none was given. A given one is
            // regenerated only when it is expiring and allows auto-regeneration. The same object
            // then goes to every DTLS stream.
            if (stream.getOfferDtls()) {
                if (_dtlsCertificate == null) {
                    _dtlsCertificate = Certificate.generateCertificate();
                }
                else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate()) {
                    _dtlsCertificate.regenerate();
                }
                stream.setDtlsCertificate(_dtlsCertificate);
            }

            // No peer SDP exists yet, so the default encryption role is used. Streams built for an
            // answer in processOfferedMediaStreams use the peer's role instead.
            stream.initializeEncryption(stream.getOfferDtls(), EncryptionRole.Default);
        }

        // Set to Inactive so that the guard in doICE lets the first call through and moves the
        // state to Running.
        _state = ICEAgentState.Inactive;
        // Eight random bytes are read in network (big-endian) order into one signed 64-bit tie
        // breaker.
        byte[] buffer = new byte[8];
        LockedRandomizer.nextBytes(buffer);
        this.setTieBreaker(BitAssistant.toLongNetwork(buffer, 0));
        // The thread holds a reference to this agent; it does not run until doICE starts it.
        _checkThread = new ICECheckThread(this);
    }

    /**
     * @hidden
     */
    public void accept(ICEAcceptArgs acceptArgs) throws Exception, TLSFatalAlert {

        // The check and the assignment share the lock, so of two concurrent accept calls exactly
        // one is registered and the other throws.
        synchronized (_stateLock) {
            if (_acceptArgs != null) {
                throw new Exception("Accept has already been invoked.");
            }
            _acceptArgs = acceptArgs;
        }

        // Parsing runs before the try block, so a parse exception reaches the caller and not the
        // failure callback.
        _acceptMessage = SDPMessage.parse(acceptArgs.getOfferAnswer().getSdpMessage());

        try {
            // If create already ran, this SDP answers our offer. The local streams are narrowed to
            // it, payload types are mapped, and any candidates in the SDP are added. Otherwise it
            // is an offer, and init is raised so the application can call create.
            if (_createArgs != null) {
                this.processAnsweredMediaStreams(ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, this.getServerAddresses()));

                this.buildMediaStreamsByFormat();

                this.addEarlyRemoteCandidates(_acceptMessage);
            }
            else {
                this.raiseInit();
            }
        }
        catch (Exception ex) {
            // The failure callback runs and then the complete callback. The early return keeps
            // doICE from starting on a failed accept.
            this.raiseAcceptFailure(ex);
            this.raiseAcceptComplete();
            return;
        }

        // The success callback, then the complete callback. ICE starts here only when create has
        // also run; otherwise finishCreate starts it later.
        this.raiseAcceptSuccess();
        this.raiseAcceptComplete();

        if (_createArgs != null) {
            this.doICE();
        }
    }

    /**
     * Media description i maps to __mediaStreams position i. The counts match, because
     * processAnsweredMediaStreams rejects a mismatch and processOfferedMediaStreams returns one
     * stream per description. Attributes that are not candidates are skipped.
     */
    private void addEarlyRemoteCandidates(SDPMessage acceptMessage) throws Exception {
        for (int i = 0; i < ArrayExtensions.getLength(acceptMessage.getMediaDescriptions()); i++) {
            SDPMediaDescription mediaDescription = acceptMessage.getMediaDescriptions()[i];
            for (SDPAttribute attrBase : mediaDescription.getMediaAttributes()) {
                if (attrBase instanceof SDPCandidateAttribute) {
                    SDPCandidateAttribute candidateAttribute = (SDPCandidateAttribute)attrBase;
                    this.performAddRemoteCandidate(i, candidateAttribute);
                }
            }
        }
    }

    /**
     * @hidden
     */
    public void create(ICECreateArgs createArgs) throws Exception, TLSFatalAlert {

        // Stays null if building fails; the catch block returns before sdpMessage is used.
        SDPMessage sdpMessage = null;

        // The same one-time registration as accept. A second create throws before any state
        // changes.
        synchronized (_stateLock) {
            if (_createArgs != null) {
                throw new Exception("Create has already been invoked.");
            }
            _createArgs = createArgs;
        }

        try {
            // Answering: processOfferedMediaStreams returns one local stream per offered
            // description, in offer order. The stream list must be filled before
            // buildMediaStreamsByFormat and addEarlyRemoteCandidates read it.
            if (_acceptArgs != null) {
                ArrayListExtensions.addRange(this.__mediaStreams, this.processOfferedMediaStreams(ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, this.getServerAddresses())));

                this.buildMediaStreamsByFormat();
                this.addEarlyRemoteCandidates(_acceptMessage);
            }
            else {
                // Offering: init is raised first, and the constructor's desired streams become the
                // local streams as they are.
                this.raiseInit();
                ArrayListExtensions.addRange(this.__mediaStreams, _desiredMediaStreams);
            }

            // One media description is added per stream, in list order, so description index
            // equals stream index. gatheredCandidatesEarly relies on that.
            sdpMessage = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");

            for (ICEMediaStream stream : this.__mediaStreams) {
                sdpMessage.addMediaDescription(stream.toSDPMediaDescription());
            }
        }
        catch (Exception ex) {
            this.raiseCreateFailure(ex);
            this.raiseCreateComplete();
            return;
        }

        // With early candidates on, gatherCandidatesEarly gathers now and calls finishCreate after
        // the timeout with the candidates found. Exceptions thrown inside that callback are
        // discarded. With it off, the SDP is finished now and gathering waits for doICE.
        if (this.getEarlyCandidates()) {
            this.gatherCandidatesEarly(new DoubleAction<ICECandidate[], SDPMessage>() { public void invoke(ICECandidate[] candidates, SDPMessage message) { try { gatheredCandidatesEarly(candidates, message); } catch (Exception ex) { } } }, sdpMessage);
        }
        else {
            this.finishCreate(sdpMessage);
        }
    }

    /**
     * Called after a nomination in raisePeerRequest. It makes progress only when every stream is
     * ready, so it is called again as each further stream is nominated.
     */
    void concludeProcessing() throws Exception {
        Log.debug("Checking whether processing can be concluded...");

        // A Running checklist without a nominated valid pair blocks completion. For example, with
        // audio nominated but video still checking, this returns early and the next nomination
        // tries again.
        for (ICEMediaStream stream : this.__mediaStreams) {
            if (stream.getCheckList().getState() == ICECheckListState.Running && !stream.getValidList().getHasNominated()) {
                Log.debug("Cannot conclude processing - not all streams have a nominated candidate pair.");
                return;
            }
        }

        // A DTLS stream whose handshake is still Running also blocks completion. Streams without
        // DTLS are not checked here.
        for (ICEMediaStream stream : this.__mediaStreams) {
            if (stream.getUseDtls() && stream.getDtlsState() == ICEDtlsState.Running) {
                Log.debug("Cannot conclude processing - not all streams have completed DTLS handshake.");
                return;
            }
        }

        synchronized (_stateLock) {
            // Any Failed checklist puts the whole agent into Failed, and checklist failure is
            // reported before DTLS failure.
            for (ICEMediaStream stream : this.__mediaStreams) {
                if (stream.getCheckList().getState() == ICECheckListState.Failed) {
                    _state = ICEAgentState.Failed;
                }
            }

            if (_state == ICEAgentState.Failed) {
                this.raiseDown("One or more media streams failed to initialize.");
            }
            else {
                for (ICEMediaStream stream : this.__mediaStreams) {
                    if (stream.getUseDtls() && stream.getDtlsState() == ICEDtlsState.Failed) {
                        _state = ICEAgentState.Failed;
                    }
                }

                if (_state == ICEAgentState.Failed) {
                    this.raiseDown("One or more media streams failed to complete DTLS handshake.");
                }
                else if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                    Log.debug("Concluding processing...");
                    _state = ICEAgentState.Completing;

                    // Up is raised before the replay, so handlers see the agent up before any
                    // earlier packets arrive. Because _stateLock is still held, new packets wait
                    // for the lock until the queues are drained, which keeps them in order.
                    this.raiseUp();

                    // deliver everything that arrived before the agent was up
                    for (ICEPeerRTPPacketArgs peerRtpArgs : _peerRTPPacketArgsQueue) {
                        this.processPeerRTPPacket(peerRtpArgs.getPacket(), peerRtpArgs.getLocalCandidate(), peerRtpArgs.getRemoteAddress(), peerRtpArgs.getMediaStream(), peerRtpArgs.getMediaFormat());
                    }
                    _peerRTPPacketArgsQueue.clear();

                    for (ICEPeerRTCPPacketsArgs peerRtcpArgs : _peerRTCPPacketsArgsQueue) {
                        this.processPeerRTCPPackets(peerRtcpArgs.getPackets(), peerRtcpArgs.getLocalCandidate(), peerRtcpArgs.getRemoteAddress(), peerRtcpArgs.getMediaStream());
                    }
                    _peerRTCPPacketsArgsQueue.clear();

                    // Each replayed close calls disconnect, which takes _stateLock again. Java
                    // monitors are re-entrant, so that call does not block this thread.
                    for (ICEPeerCloseArgs peerCloseArgs : _peerCloseArgsQueue) {
                        this.processPeerCloseArgs(peerCloseArgs.getReason());
                    }
                    _peerCloseArgsQueue.clear();

                    Log.debug("Setting timeout for final processing...");

                    // Final processing runs 500 ms later on a timer thread, and exceptions inside
                    // it are discarded. Until then the state stays Completing.
                    new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object state) { try { finalProcessing(state); } catch (Exception ex) { } } }, null).start(500);
                }
                else {
                    Log.debug("Ignoring repeat call to conclude processing.");
                }
            }
        }
    }

    /**
     * @hidden
     */
    public void disconnect(ICEDisconnectArgs disconnectArgs) throws Exception {

        try {
            synchronized (_stateLock) {
                // Only one disconnect may run at a time. A call refused for that gets only its
                // completion callback with the exception. Other failures, including an inactive
                // agent, are reported via down and that callback, and the slot is cleared.
                if (_disconnectArgs != null) {
                    throw new Exception("Disconnect operation is currently running.");
                }
                _disconnectArgs = disconnectArgs;
                if (_state == ICEAgentState.Inactive) {
                    throw new Exception("Agent is inactive.");
                }
                // Checks stop first, so no new candidate pair work begins while the streams close.
                _checkThread.stop();

                // The count is set to the full stream count before any close starts, so an early
                // callback cannot bring it to zero too soon.
                _disconnectsRemaining = this.__mediaStreams.size();

                for (ICEMediaStream stream : this.__mediaStreams) {
                    // Each close gets the reason as callback state, and disconnectComplete uses
                    // that reason for the down event.
                    stream.close(disconnectArgs.getReason(), new CallbackState(new SingleAction<Object>() { public void invoke(Object state) { try { disconnectComplete(state); } catch (Exception ex) { } } }, disconnectArgs.getReason()));
                }

                // The state becomes Inactive at once, before the closes finish. Sends then return
                // -1 and doICE will no longer act.
                _state = ICEAgentState.Inactive;
            }
        }
        catch (Exception ex) {
            // If the slot holds a different call's args, this call was refused as a duplicate. It
            // gets only its complete callback and leaves the running disconnect untouched.
            if (_disconnectArgs != disconnectArgs) {
                this.raiseDisconnectComplete(disconnectArgs, ex);
                return;
            }
            this.raiseDown(disconnectArgs.getReason());
            this.raiseDisconnectComplete(disconnectArgs, ex);
            _disconnectArgs = null;
        }
    }

    /**
     * @hidden
     */
    public boolean addRemoteCandidate(Candidate candidate) throws Exception {
        // The candidate needs a media index that is present and below the stream count. For
        // example, index 2 with two streams returns false. The attribute string must parse as a
        // candidate attribute, or the cast throws.
        if (candidate.getSdpMediaIndex().getHasValue() && candidate.getSdpMediaIndex().getValue() < ArrayListExtensions.getCount(this.__mediaStreams)) {
            return this.performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute()));
        }
        return false;
    }

    private boolean performAddRemoteCandidate(int sdpMediaIndex, SDPCandidateAttribute sdpCandidateAttribute) throws Exception {
        // sdpMediaIndex must be a valid position in __mediaStreams; both callers bound it before
        // calling.
        ICEMediaStream stream = ArrayListExtensions.getItem(this.__mediaStreams).get(sdpMediaIndex);

        // The protocol is compared in lower case, so "UDP" and "udp" are both accepted. A TCP
        // candidate returns false.
        if (!"udp".equals(StringExtensions.toLower(sdpCandidateAttribute.getProtocol())))
        {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Could not add SDP candidate \'{0}\' for {1} stream. Non-UDP candidates are not supported.", new String[] { sdpCandidateAttribute.toString(), stream.getSdpMediaType() });
            }
            return false;
        }

        // Only component 1 is taken, because RTP and RTCP share one component. A candidate with
        // component 2 returns false.
        if (sdpCandidateAttribute.getComponentId() != 1)
        {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Could not add SDP candidate \'{0}\' for {1} stream. Non-multiplexed RTCP streams are not supported.", new String[] { sdpCandidateAttribute.toString(), stream.getSdpMediaType() });
            }
            return false;
        }

        stream.addRemoteCandidate(ICECandidate.fromSDPCandidateAttribute(sdpCandidateAttribute, stream.getComponent()));

        return true;
    }

    /**
     * If two streams use the same payload type, the later one wins. Entries are never cleared, and
     * a payload type outside 0–127 would throw ArrayIndexOutOfBoundsException.
     */
    private void buildMediaStreamsByFormat() {
        for (ICEMediaStream stream : this.__mediaStreams) {
            for (ICEMediaFormat format : stream.getMediaFormats()) {
                _mediaStreamsByFormat[format.getRtpPayloadType()] = stream;
            }
        }
    }

    /**
     * Runs once per stream close. Only the call that brings the count to zero goes past the lock.
     * That call raises down with the close reason, completes the disconnect, and clears the slot
     * so a new disconnect can start.
     */
    private void disconnectComplete(Object state) {
        synchronized (_disconnectLock) {
            _disconnectsRemaining -= 1;

            if (_disconnectsRemaining > 0) return;
        }

        this.raiseDown((String)state);
        this.raiseDisconnectComplete(_disconnectArgs, null);
        _disconnectArgs = null;
    }

    private void doICE() throws Exception, TLSFatalAlert {

        // Both accept and finishCreate may call this. Only a call that finds Inactive moves to
        // Running and continues; any other returns at once.
        synchronized (_stateLock) {
            if (_state != ICEAgentState.Inactive) {
                return;
            }
            _state = ICEAgentState.Running;
        }

        // In early mode, gatherCandidatesEarly has already started gathering during create, so it
        // is not repeated here.
        if (!this.getEarlyCandidates()) {
            this.gatherCandidates();
        }

        try {
            // Only session-level ufrag and password attributes are read. Each is applied to every
            // stream, so if one appears twice the later value wins.
            for (SDPAttribute attr : _acceptMessage.getSessionAttributes()) {
                if (attr instanceof SDPIceUfragAttribute) {
                    for (ICEMediaStream stream : this.__mediaStreams) {
                        stream.setPeerUsername(((SDPIceUfragAttribute)attr).getUfrag());
                    }
                }
                else if (attr instanceof SDPIcePasswordAttribute) {
                    for (ICEMediaStream stream : this.__mediaStreams) {
                        stream.setPeerPassword(((SDPIcePasswordAttribute)attr).getPassword());
                    }
                }
            }

            // The peer streams are rebuilt with indexes counted from 0 in description order, so
            // peer index i matches local stream i.
            ArrayList<ICEMediaStream> peerMediaStreams = new ArrayList<ICEMediaStream>();
            int mediaIndex = 0;
            for (SDPMediaDescription description : _acceptMessage.getMediaDescriptions()) {
                peerMediaStreams.add(ICEMediaStream.fromSDPMediaDescription(description, _acceptMessage, this.getServerAddresses(), mediaIndex++));
            }

            for (ICEMediaStream stream : this.__mediaStreams) {
                stream.initialize(peerMediaStreams.toArray(new ICEMediaStream[0]));
            }

            for (ICEMediaStream stream : this.__mediaStreams) {
                // Every checklist is marked Running before the check thread starts.
                // getWaitingCandidatePair only looks in Running lists.
                stream.getCheckList().setState(ICECheckListState.Running);
            }

            _checkThread.start();

            // The flag is set and the queue drained under the same lock that raiseLocalCandidate
            // re-checks. A candidate is therefore either drained here or processed directly by
            // raiseLocalCandidate; none is left in the queue.
            synchronized (_peerReadyLock) {
                _peerReady = true;

                for (ICELocalCandidateArgs candidateArgs : _candidateArgsQueue) {
                    this.processCandidate(candidateArgs.getCandidate());
                }
                _candidateArgsQueue.clear();
            }
        }
        catch (Exception ex) {
            // Failures become a down event with the exception message; nothing is thrown to the
            // caller.
            this.raiseDown(StringExtensions.concat("ICE processing failed. ", ex.getMessage()));
        }
    }

    /**
     * Runs on the 500 ms timer set by concludeProcessing. Each stream must have an active
     * candidate pair by then, since its keep-alive is started without a null check.
     */
    private void finalProcessing(Object state) throws Exception {
        synchronized (_stateLock) {
            Log.debug("Stopping threads...");

            _state = ICEAgentState.Completed;

            _checkThread.stop();

            Log.debug("Locking active candidate pairs...");

            for (ICEMediaStream stream : this.__mediaStreams) {
                stream.getCheckList().setState(ICECheckListState.Completed);

                stream.lockActiveCandidatePair();
                stream.getActiveCandidatePair().startKeepAlive();
            }
        }
    }

    /**
     * The SDP is serialized, then success and complete are raised. ICE starts here only on the
     * answering side, where accept already ran; the offering side waits for accept.
     */
    private void finishCreate(SDPMessage sdpMessage) throws Exception, TLSFatalAlert {

        OfferAnswer offerAnswer = new OfferAnswer();
        offerAnswer.setSdpMessage(sdpMessage.toString());

        this.raiseCreateSuccess(offerAnswer);
        this.raiseCreateComplete();

        if (_acceptArgs != null) {
            this.doICE();
        }
    }

    private void gatherCandidates() throws Exception, TLSFatalAlert {

        try {
            ICELocalAddress[] localAddresses;

            // Without virtual adapters, real interfaces are listed in the address family of the
            // first server address, or IPv4 if there is none. A local address on the same network
            // as a server, but not equal to it, is logged as an error and still used.
            if (this.getVirtualAdapters() == null) {
                AddressType addressType = ArrayExtensions.getLength(this.getServerAddresses()) == 0 ? AddressType.IPv4 : LocalNetwork.getAddressType(this.getServerAddresses()[0].getIPAddress());
                localAddresses = LocalNetwork.getLocalAddresses(addressType);

                for (ICELocalAddress localAddress : localAddresses) {
                    for (TransportAddress serverAddress : this.getServerAddresses()) {
                        if (localAddress.isLocalAddress(serverAddress.getIPAddress())) {
                            if (!Objects.equals(localAddress.getIPAddress(), serverAddress.getIPAddress())) {
                                Log.errorFormat("Local address {0} and server address {1} appear to be on the same local network. STUN/TURN servers should reside on public networks separate from peer networks.", new String[] { localAddress.getIPAddress(), serverAddress.getIPAddress() });
                            }
                        }
                    }
                }
            }
            else {
                // With virtual adapters, each adapter becomes one local address with a fixed mask
                // string and a fixed numeric value, and the real interfaces are ignored.
                localAddresses = new ICELocalAddress[ArrayExtensions.getLength(this.getVirtualAdapters())];
                for (int i = 0; i < ArrayExtensions.getLength(this.getVirtualAdapters()); i++) {
                    localAddresses[i] = new ICELocalAddress(this.getVirtualAdapters()[i].getIPAddress(), "255.255.255.0", 1000000000L);
                }
            }

            if (Log.getIsDebugEnabled()) {
                for (ICELocalAddress localAddress : localAddresses) {
                    Log.debugFormat("Discovered local address {0}.", new String[] { localAddress.toString() });
                }
            }

            // Disabled streams, such as those rejected while answering, gather no candidates.
            for (ICEMediaStream stream : this.__mediaStreams) {
                if (!stream.getDisabled()) {
                    stream.discoverCandidates(localAddresses, _turnUsername, _turnRealm, _turnPassword);
                }
            }
        }
        catch (Exception ex) {
            // A discovery failure is only logged, so create and doICE go on without candidates
            // instead of failing.
            Log.error("Could not discover candidates.", ex);
        }
    }

    private void gatherCandidatesEarly(DoubleAction<ICECandidate[], SDPMessage> callback, SDPMessage sdpMessage) throws Exception, TLSFatalAlert {

        // The callback is stored before the timer starts, so it exists when the timeout fires.
        _gatherCandidatesEarlyCallback = callback;

        // The timer starts before gathering, so the timeout counts from the start of discovery.
        // For example, with 2000 ms, the candidates found in the first two seconds go into the
        // SDP.
        _earlyCandidatesTimer = new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object state) { try { gatherCandidatesEarlyTimeout(state); } catch (Exception ex) { } } }, sdpMessage);
        _earlyCandidatesTimer.start(this.getEarlyCandidatesTimeout());

        this.gatherCandidates();
    }

    private void gatherCandidatesEarlyTimeout(Object state) {
        SDPMessage message = (SDPMessage)state;

        ICECandidate[] candidates;

        // The list is copied under the lock, so discovery threads adding candidates cannot disturb
        // the copy.
        synchronized (_earlyCandidateResultsLock) {
            candidates = _earlyCandidateResults.toArray(new ICECandidate[0]);
        }

        _gatherCandidatesEarlyCallback.invoke(candidates, message);
    }

    private void gatheredCandidatesEarly(ICECandidate[] candidates, SDPMessage sdpMessage) throws Exception, TLSFatalAlert {

        for (ICECandidate candidate : candidates) {
            // Each candidate is placed in the description at its stream's index, which works
            // because create added descriptions in stream order.
            sdpMessage.getMediaDescriptions()[candidate.getComponent().getMediaStream().getIndex()].addMediaAttribute(candidate.toSDPCandidateAttribute());
        }

        this.finishCreate(sdpMessage);
    }

    private void processAnsweredMediaStreams(ICEMediaStream[] remoteMediaStreams) throws Exception {
        // An answer must have exactly as many media descriptions as the offer. Streams are then
        // paired by position.
        if (ArrayListExtensions.getCount(this.__mediaStreams) != ArrayExtensions.getLength(remoteMediaStreams)) {
            throw new Exception("Answer contained an unexpected number of media streams.");
        }

        for (int i = 0; i < ArrayExtensions.getLength(remoteMediaStreams); i++) {
            ICEMediaStream remoteMediaStream = remoteMediaStreams[i];
            ICEMediaStream localMediaStream = ArrayListExtensions.getItem(this.__mediaStreams).get(i);

            // A stream the peer disabled is disabled locally, and the peer's DTLS fingerprint is
            // kept for the handshake.
            localMediaStream.setDisabled(remoteMediaStream.getDisabled());
            localMediaStream.setRemoteFingerprintAttribute(remoteMediaStream.getFingerprintAttribute());

            // Local encryption modes that do not appear in the answer are removed, so only modes
            // both sides listed remain.
            for (EncryptionMode encryptionMode : localMediaStream.getEncryptionModes()) {
                boolean isSupported = false;

                for (EncryptionMode remoteEncryptionMode : remoteMediaStream.getEncryptionModes()) {
                    if (encryptionMode == remoteEncryptionMode) {
                        isSupported = true;
                        break;
                    }
                }

                if (!isSupported) {
                    localMediaStream.removeEncryptionMode(encryptionMode);
                }
            }

            for (ICEMediaFormat mediaFormat : localMediaStream.getMediaFormats()) {
                boolean isSupported = false;

                for (ICEMediaFormat remoteMediaFormat : remoteMediaStream.getMediaFormats()) {
                    // A format survives only if name, clock rate, encoding parameters and payload
                    // type all match. Local PCMU/8000 with type 0 survives against remote
                    // PCMU/8000 type 0, but not against type 96. The offer path does not compare
                    // payload types.
                    if (Objects.equals(mediaFormat.getEncodingName(), remoteMediaFormat.getEncodingName()) && mediaFormat.getClockRate() == remoteMediaFormat.getClockRate() && Objects.equals(mediaFormat.getEncodingParameters(), remoteMediaFormat.getEncodingParameters()) && mediaFormat.getRtpPayloadType() == remoteMediaFormat.getRtpPayloadType()) {
                        isSupported = true;
                        break;
                    }
                }

                if (!isSupported) {
                    localMediaStream.removeMediaFormat(mediaFormat);
                }
            }
        }
    }

    private void processCandidate(ICECandidate candidate) throws Exception {
        // In early mode candidates go into the SDP rather than to the candidate event; otherwise
        // each is raised at once as a public Candidate.
        if (this.getEarlyCandidates()) {
            synchronized (_earlyCandidateResultsLock) {
                _earlyCandidateResults.add(candidate);
            }
        }
        else {
            this.raiseCandidate(candidate.toCandidate());
        }
    }

    private ICEMediaStream[] processOfferedMediaStreams(ICEMediaStream[] remoteMediaStreams) throws Exception, TLSFatalAlert {

        ArrayList<ICEMediaStream> localMediaStreams = new ArrayList<ICEMediaStream>();

        // One local stream is produced per offered stream, in offer order, so the answer keeps the
        // offer's positions.
        for (ICEMediaStream remoteMediaStream : remoteMediaStreams) {
            boolean offerDtls = false;
            ICEMediaStream localMediaStream = null;
            for (ICEMediaStream desiredMediaStream : _desiredMediaStreams) {
                // Desired streams are matched by media type. If the first match yields no usable
                // format or mode, the loop goes on to the next desired stream of that type.
                if (Objects.equals(desiredMediaStream.getSdpMediaType(), remoteMediaStream.getSdpMediaType())) {
                    // DTLS is used only when both the desired stream and the offer ask for it.
                    offerDtls = desiredMediaStream.getOfferDtls() && remoteMediaStream.getOfferDtls();

                    if (ArrayExtensions.getLength(remoteMediaStream.getEncryptionModes()) > 0 || offerDtls) {
                        ArrayList<ICEMediaFormat> supportedMediaFormats = new ArrayList<ICEMediaFormat>();

                        // The remote formats are kept, in remote order and with remote payload
                        // types, when some desired format has the same name, clock rate and
                        // parameters. For example, remote opus/48000/2 type 111 matches desired
                        // opus/48000/2 type 96 and keeps type 111.
                        for (ICEMediaFormat remoteMediaFormat : remoteMediaStream.getMediaFormats()) {
                            for (ICEMediaFormat mediaFormat : desiredMediaStream.getMediaFormats()) {
                                if (Objects.equals(mediaFormat.getEncodingName(), remoteMediaFormat.getEncodingName()) && mediaFormat.getClockRate() == remoteMediaFormat.getClockRate() && Objects.equals(mediaFormat.getEncodingParameters(), remoteMediaFormat.getEncodingParameters())) {
                                    supportedMediaFormats.add(remoteMediaFormat);
                                    break;
                                }
                            }
                        }

                        // The intersection of encryption modes, in remote order. Without DTLS,
                        // only the first of them is used.
                        ArrayList<EncryptionMode> supportedEncryptionModes = new ArrayList<EncryptionMode>();
                        for (EncryptionMode remoteEncryptionMode : remoteMediaStream.getEncryptionModes()) {
                            for (EncryptionMode encryptionMode : desiredMediaStream.getEncryptionModes()) {
                                if (remoteEncryptionMode == encryptionMode) {
                                    supportedEncryptionModes.add(remoteEncryptionMode);
                                    break;
                                }
                            }
                        }

                        // A stream is accepted with at least one common format plus either DTLS or
                        // a common encryption mode. The break stops at the first accepted desired
                        // stream.
                        if (ArrayListExtensions.getCount(supportedMediaFormats) > 0 && (offerDtls || ArrayListExtensions.getCount(supportedEncryptionModes) > 0)) {
                            localMediaStream = new ICEMediaStream(this.getServerAddresses(), supportedMediaFormats.toArray(new ICEMediaFormat[0]), desiredMediaStream.getSdpMediaType(), offerDtls ? new EncryptionMode[0] : new EncryptionMode[] { supportedEncryptionModes.get(0) }, desiredMediaStream.getEncryptionRole(), offerDtls, remoteMediaStream.getIndex());
                            // The port range, packet queue limit, jitter buffer delay and dynamic
                            // properties come from the matching desired stream.
                            localMediaStream._rtpPortMin = desiredMediaStream._rtpPortMin;
                            localMediaStream._rtpPortMax = desiredMediaStream._rtpPortMax;
                            localMediaStream._maxQueuedPackets = desiredMediaStream._maxQueuedPackets;
                            localMediaStream._jitterBufferDelay = desiredMediaStream._jitterBufferDelay;
                            localMediaStream.setDynamicProperties(desiredMediaStream.getDynamicProperties());
                            if (offerDtls) {
                                localMediaStream.setRemoteFingerprintAttribute(remoteMediaStream.getFingerprintAttribute());
                            }

                            break;
                        }
                    }
                }
            }

            // With no acceptable match, the offered stream is mirrored but disabled, so the answer
            // still holds a description at that index and gathers nothing for it.
            if (localMediaStream == null) {
                localMediaStream = new ICEMediaStream(this.getServerAddresses(), remoteMediaStream.getMediaFormats(), remoteMediaStream.getSdpMediaType(), remoteMediaStream.getEncryptionModes(), remoteMediaStream.getEncryptionRole(), remoteMediaStream.getOfferDtls(), remoteMediaStream.getIndex());
                localMediaStream.setDisabled(true);
            }

            localMediaStream.setAgent(this);
            localMediaStream.setCname(_generatedCname);
            localMediaStream.setUsername(_generatedUsername);
            localMediaStream.setPassword(_generatedPassword);
            if (localMediaStream.getOfferDtls()) {
                if (_dtlsCertificate == null) {
                    _dtlsCertificate = Certificate.generateCertificate();
                }
                else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate()) {
                    _dtlsCertificate.regenerate();
                }
                localMediaStream.setDtlsCertificate(_dtlsCertificate);
            }

            // Encryption takes the peer's role here, unlike the constructor, which uses the
            // default role.
            localMediaStream.initializeEncryption(offerDtls, remoteMediaStream.getEncryptionRole());

            // For each crypto suite both sides list, the local attribute takes the offer's tag, so
            // the answer uses the same tag for that suite.
            if (remoteMediaStream.getCryptoAttributes() != null && localMediaStream.getCryptoAttributes() != null) {
                for (SDPCryptoAttribute rca : remoteMediaStream.getCryptoAttributes()) {
                    for (SDPCryptoAttribute lca : localMediaStream.getCryptoAttributes()) {
                        if (Objects.equals(rca.getCryptoSuite(), lca.getCryptoSuite())) {
                            lca.setTag(rca.getTag());
                        }
                    }
                }
            }

            localMediaStreams.add(localMediaStream);
        }

        return localMediaStreams.toArray(new ICEMediaStream[0]);
    }

    /**
     * A peer close becomes an ordinary disconnect, whose completion is routed to
     * processPeerCloseArgsComplete.
     */
    private void processPeerCloseArgs(String reason) throws Exception {
        ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(reason);
        disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs e) { try { processPeerCloseArgsComplete(e); } catch (Exception ex) { } } });
        this.disconnect(disconnectArgs);
    }

    /**
     * Down is raised only when the disconnect completed without an exception.
     */
    private void processPeerCloseArgsComplete(ICEDisconnectCompleteArgs e) {
        if (e.getException() == null) {
            this.raiseDown(e.getReason());
        }
    }

    private void processPeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream) {
        if (packets != null) {
            this.raiseReceiveRTCP(mediaStream, packets);
        }
    }

    private void processPeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream, ICEMediaFormat mediaFormat) {
        if (packet != null) {
            this.raiseReceiveRTP(mediaStream, mediaFormat, packet);
        }
    }

    /**
     * Called only after accept has set _acceptArgs. The complete callback echoes the original
     * offer or answer and the dynamic properties.
     */
    private void raiseAcceptComplete() {
        if (_acceptArgs.getOnComplete() != null) {
            ICEAcceptCompleteArgs args = new ICEAcceptCompleteArgs();
            args.setOfferAnswer(_acceptArgs.getOfferAnswer());
            args.setDynamicProperties(_acceptArgs.getDynamicProperties());
            _acceptArgs.getOnComplete().invoke(args);
        }
    }

    private void raiseAcceptFailure(Exception ex) {
        if (_acceptArgs.getOnFailure() != null) {
            ICEAcceptFailureArgs args = new ICEAcceptFailureArgs();
            args.setOfferAnswer(_acceptArgs.getOfferAnswer());
            args.setDynamicProperties(_acceptArgs.getDynamicProperties());
            args.setException(ex);
            _acceptArgs.getOnFailure().invoke(args);
        }
    }

    /**
     * Success carries a snapshot of the negotiated streams, taken after accept has processed them.
     */
    private void raiseAcceptSuccess() {
        if (_acceptArgs.getOnSuccess() != null) {
            ICEAcceptSuccessArgs args = new ICEAcceptSuccessArgs();
            args.setOfferAnswer(_acceptArgs.getOfferAnswer());
            args.setDynamicProperties(_acceptArgs.getDynamicProperties());
            args.setMediaStreams(this.getMediaStreams());
            _acceptArgs.getOnSuccess().invoke(args);
        }
    }

    private void raiseCandidate(Candidate candidate) {
        // The delegate is copied into a local first, so a concurrent remove cannot set the field
        // to null between the check and the call.
        SingleAction<ICEAgentCandidateArgs> evt = _onCandidate;
        if (evt != null) {
            ICEAgentCandidateArgs args = new ICEAgentCandidateArgs();
            args.setCandidate(candidate);
            args.setDynamicProperties(this.getDynamicProperties());
            evt.invoke(args);
        }
    }

    /**
     * Called only after create has set _createArgs, on both its success and failure paths.
     */
    private void raiseCreateComplete() {
        if (_createArgs.getOnComplete() != null) {
            ICECreateCompleteArgs args = new ICECreateCompleteArgs();
            args.setDynamicProperties(_createArgs.getDynamicProperties());
            _createArgs.getOnComplete().invoke(args);
        }
    }

    private void raiseCreateFailure(Exception ex) {
        if (_createArgs.getOnFailure() != null) {
            ICECreateFailureArgs args = new ICECreateFailureArgs();
            args.setDynamicProperties(_createArgs.getDynamicProperties());
            args.setException(ex);
            _createArgs.getOnFailure().invoke(args);
        }
    }

    private void raiseCreateSuccess(OfferAnswer offerAnswer) {
        if (_createArgs.getOnSuccess() != null) {
            ICECreateSuccessArgs args = new ICECreateSuccessArgs();
            args.setDynamicProperties(_createArgs.getDynamicProperties());
            args.setOfferAnswer(offerAnswer);
            _createArgs.getOnSuccess().invoke(args);
        }
    }

    /**
     * A dead stream is handled as a disconnect whose reason names the dead stream.
     */
    void raiseDeadStream() throws Exception {
        ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs("Dead stream detected.");
        disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs e) { try { raiseDeadStreamComplete(e); } catch (Exception ex) { } } });
        this.disconnect(disconnectArgs);
    }

    private void raiseDeadStreamComplete(ICEDisconnectCompleteArgs e) {
        if (e.getException() == null) {
            this.raiseDown(e.getReason());
        }
    }

    /**
     * A null disconnectArgs or a missing complete handler is skipped without error.
     */
    private void raiseDisconnectComplete(ICEDisconnectArgs disconnectArgs, Exception ex) {
        if (disconnectArgs != null && disconnectArgs.getOnComplete() != null) {
            ICEDisconnectCompleteArgs args = new ICEDisconnectCompleteArgs();
            args.setDynamicProperties(disconnectArgs.getDynamicProperties());
            args.setReason(disconnectArgs.getReason());
            args.setException(ex);
            disconnectArgs.getOnComplete().invoke(args);
        }
    }

    private void raiseDown(String reason) {
        SingleAction<ICEAgentDownArgs> evt = _onDown;
        if (evt != null) {
            ICEAgentDownArgs args = new ICEAgentDownArgs();
            args.setReason(reason);
            args.setDynamicProperties(this.getDynamicProperties());
            evt.invoke(args);
        }
    }

    /**
     * Raised from accept when no create has run, or from create when offering, so the application
     * learns the role before streams are negotiated.
     */
    private void raiseInit() {
        SingleAction<ICEAgentInitArgs> evt = _onInit;
        if (evt != null) {
            ICEAgentInitArgs args = new ICEAgentInitArgs();
            args.setRole(this.getRole());
            args.setDynamicProperties(this.getDynamicProperties());
            evt.invoke(args);
        }
    }

    void raiseLocalCandidate(ICECandidate candidate) throws Exception {
        // queue candidates until the peer is ready, unless gathering early
        if (!_peerReady && !this.getEarlyCandidates()) {
            synchronized (_peerReadyLock) {
                if (!_peerReady) {
                    ICELocalCandidateArgs item = new ICELocalCandidateArgs();
                    item.setCandidate(candidate);
                    _candidateArgsQueue.add(item);
                    return;
                }
            }
        }

        this.processCandidate(candidate);
    }

    /**
     * Until the agent is Completing, a close is queued so it cannot overtake the up event. After
     * that it disconnects at once, outside the lock.
     */
    void raisePeerClose(String reason) throws Exception {
        synchronized (_stateLock) {
            if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                ICEPeerCloseArgs item = new ICEPeerCloseArgs();
                item.setReason(reason);
                _peerCloseArgsQueue.add(item);
                return;
            }
        }
        this.processPeerCloseArgs(reason);
    }

    void raisePeerRequest(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream) throws Exception, TLSFatalAlert {

        // A request without a USERNAME attribute is dropped with no response.
        STUNUsernameAttribute usernameAttr = request.getUsername();
        if (usernameAttr == null) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Ignoring request from {0}. Username required.", new String[] { remoteAddress.toString(), mediaStream.getPeerUsername() });
            }
            return;
        }

        // The expected username is the local ufrag, a colon, then the peer ufrag. With local
        // "abcd" and peer "wxyz", only "abcd:wxyz" is accepted.
        if (!Objects.equals(usernameAttr.getValue(), StringExtensions.format("{0}:{1}", mediaStream.getUsername(), mediaStream.getPeerUsername()))) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Ignoring request from {0}. Username validation failed.", new String[] { remoteAddress.toString(), mediaStream.getPeerUsername() });
            }
            return;
        }

        // Integrity is checked with the short-term key made from the local password; a mismatch is
        // dropped with no response.
        if (!request.getMessageIntegrity().isValid(STUN.createShortTermKey(mediaStream.getPassword()))) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Ignoring request from {0}. Message integrity check failed.", new String[] { remoteAddress.toString() });
            }
            return;
        }

        if (Log.getIsDebugEnabled()) {
            Log.debugFormat("Sending response from {0} to {1}.", new String[] { localCandidate.getBaseCandidate().toString(), remoteAddress.toString() });
        }

        // A success response reuses the request's transaction ID and reports the sender's observed
        // address as an XOR-mapped address.
        STUNBindingResponse response = new STUNBindingResponse(request.getTransactionId(), true);
        response.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), request.getTransactionId()));

        // The response is signed with the same short-term key and ends with a fingerprint
        // attribute.
        response.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(mediaStream.getPassword())));

        response.setFingerprint(new STUNFingerprintAttribute());

        TransportAddress serverAddress = null;
        // A response for a relayed candidate names the relay server address, so it goes back
        // through TURN; for other candidates that address stays null.
        if (localCandidate instanceof ICERelayedCandidate) {
            serverAddress = ((ICERelayedCandidate)localCandidate).getServerAddress();
        }

        ICESendResponseArgs responseArgs = new ICESendResponseArgs(response, remoteAddress);

        responseArgs.setTurnRelay(serverAddress);

        ((ICEHostCandidate)localCandidate.getHostCandidate()).getMessageBroker().sendResponse(responseArgs);

        // The source address is looked up among the known remote candidates of the checklist that
        // owns the local candidate.
        ICECandidate remoteCandidate = localCandidate.getComponent().getMediaStream().getCheckList().findMatchingRemoteCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort());

        if (remoteCandidate == null) {
            // An unknown source becomes a peer-reflexive candidate with the priority taken from
            // the request's PRIORITY attribute.
            ICEPeerReflexiveCandidate candidate = new ICEPeerReflexiveCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort(), localCandidate.getComponent(), (ICEHostCandidate)localCandidate.getHostCandidate());

            candidate.setPriority(request.getPriority().getPriority());

            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Learned new remote peer reflexive candidate {0} for {1} stream.", new String[] { candidate.toString(), localCandidate.getComponent().getMediaStream().getSdpMediaType() });
            }

            remoteCandidate = candidate;
        }

        // The pair priority depends on the agent role, and an existing matching pair is reused
        // instead of this new one.
        ICECandidatePair candidatePair = new ICECandidatePair(localCandidate, remoteCandidate, localCandidate.getComponent());
        candidatePair.setPriority(this.getRole());

        ICECandidatePair existingCandidatePair = localCandidate.getComponent().getMediaStream().getCheckList().findMatchingCandidatePair(candidatePair);
        if (existingCandidatePair != null) {
            candidatePair = existingCandidatePair;
        }
        else {
            // A new pair enters the checklist as Waiting, so getWaitingCandidatePair can return
            // it.
            candidatePair.setState(ICECandidatePairState.Waiting);
            localCandidate.getComponent().getMediaStream().getCheckList().addCandidatePair(candidatePair);
        }

        // Only the controlled agent acts on USE-CANDIDATE. If the pair has already succeeded, its
        // valid pair is nominated, DTLS starts if used, and completion is tried. Otherwise the
        // flag is saved for when the check succeeds.
        if (this.getRole() == ICEAgentRole.Controlled && request.getUseCandidate() != null) {
            if (candidatePair.getState() == ICECandidatePairState.Succeeded) {
                candidatePair.getValidPair().setNominated(true);
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("Peer nominated {0} for {1} stream.", new String[] { candidatePair.getValidPair().toString(), candidatePair.getComponent().getMediaStream().getSdpMediaType() });
                }

                if (candidatePair.getValidPair().getComponent().getMediaStream().getUseDtls()) {
                    candidatePair.getValidPair().getComponent().getMediaStream().startDtls();
                }

                this.concludeProcessing();
            }
            else {
                candidatePair.setUseCandidateReceived(true);
            }
        }
    }

    /**
     * Only the state check runs under the lock; packets that arrive once the agent is Completing
     * go to the handler outside it.
     */
    void raisePeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream) {
        synchronized (_stateLock) {
            if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                ICEPeerRTCPPacketsArgs item = new ICEPeerRTCPPacketsArgs();
                item.setPackets(packets);
                item.setLocalCandidate(localCandidate);
                item.setRemoteAddress(remoteAddress);
                item.setMediaStream(mediaStream);
                _peerRTCPPacketsArgsQueue.add(item);
                return;
            }
        }
        this.processPeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
    }

    /**
     * The same queuing as RTCP, with the media format also stored so that replay raises the same
     * event.
     */
    void raisePeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream, ICEMediaFormat mediaFormat) {
        synchronized (_stateLock) {
            if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                ICEPeerRTPPacketArgs item = new ICEPeerRTPPacketArgs();
                item.setPacket(packet);
                item.setLocalCandidate(localCandidate);
                item.setRemoteAddress(remoteAddress);
                item.setMediaStream(mediaStream);
                item.setMediaFormat(mediaFormat);
                _peerRTPPacketArgsQueue.add(item);
                return;
            }
        }
        this.processPeerRTPPacket(packet, localCandidate, remoteAddress, mediaStream, mediaFormat);
    }

    /**
     * The delegate is copied first so a concurrent remove cannot null it before the call.
     */
    private void raiseReceiveRTCP(ICEMediaStream mediaStream, RTCPPacket[] packets) {
        SingleAction<ICEAgentReceiveRTCPArgs> evt = _onReceiveRTCP;
        if (evt != null) {
            ICEAgentReceiveRTCPArgs args = new ICEAgentReceiveRTCPArgs();
            args.setMediaStream(mediaStream);
            args.setPackets(packets);
            args.setDynamicProperties(this.getDynamicProperties());
            evt.invoke(args);
        }
    }

    private void raiseReceiveRTP(ICEMediaStream mediaStream, ICEMediaFormat mediaFormat, RTPPacket packet) {
        SingleAction<ICEAgentReceiveRTPArgs> evt = _onReceiveRTP;
        if (evt != null) {
            ICEAgentReceiveRTPArgs args = new ICEAgentReceiveRTPArgs();
            args.setMediaStream(mediaStream);
            args.setMediaFormat(mediaFormat);
            args.setPacket(packet);
            args.setDynamicProperties(this.getDynamicProperties());
            evt.invoke(args);
        }
    }

    private void raiseUp() {
        for (ICEMediaStream mediaStream : this.__mediaStreams) {
            // Every stream is open when the agent goes up; this also marks its DTLS client or
            // server, done with the handshake, as closed.
            mediaStream.setClosed(false);
        }

        SingleAction<ICEAgentUpArgs> evt = _onUp;
        if (evt != null) {
            ICEAgentUpArgs args = new ICEAgentUpArgs();
            args.setRole(this.getRole());
            args.setMediaStreams(this.getMediaStreams());
            args.setDynamicProperties(this.getDynamicProperties());
            evt.invoke(args);
        }
    }

    /**
     * Send an RTP packet to the peer.
     */
    public int sendRTP(byte payloadType, RTPPacket packet) throws Exception {

        // -1 means the agent is not yet Completing or Completed, or the payload type has no
        // stream; a disabled stream throws.
        synchronized (_stateLock) {
            if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                return -1;
            }
        }

        ICEMediaStream mediaStream = this.getMediaStream(payloadType);
        if (mediaStream != null) {
            if (mediaStream.getDisabled()) {
                throw new Exception("Cannot send. Media stream is unsupported by peer.");
            }

            // The payload type is written into the packet, so the value passed here overrides any
            // value already in the packet.
            packet.setPayloadType(payloadType);
            int sent = 0;
            // A send failure disconnects the whole agent and returns -1 instead of throwing.
            try { sent = mediaStream.sendRTP(packet); }
            catch (Exception ex) { this.disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send RTP. {0}", ex.getMessage()))); return -1; }

            return sent;
        }
        return -1;
    }

    /**
     * Send RTCP packets to the peer.
     */
    public int sendRTCP(byte payloadType, RTCPPacket[] packets) throws Exception {

        // Same rules as sendRTP: -1 before Completing or for an unknown payload type, and a send
        // failure disconnects the agent.
        synchronized (_stateLock) {
            if (_state != ICEAgentState.Completing && _state != ICEAgentState.Completed) {
                return -1;
            }
        }

        ICEMediaStream mediaStream = this.getMediaStream(payloadType);
        if (mediaStream != null) {
            if (mediaStream.getDisabled()) {
                throw new Exception("Cannot send. Media stream is unsupported by peer.");
            }

            int sent = 0;
            try { sent = mediaStream.sendRTCP(packets); }
            catch (Exception ex) { this.disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send RTCP. {0}", ex.getMessage()))); return -1; }

            return sent;
        }
        return -1;
    }

    /**
     * Streams are searched in list order, and pairs in checklist order within a Running list. The
     * first Waiting pair is returned, so earlier streams go first; null means none is waiting.
     */
    ICECandidatePair getWaitingCandidatePair() {
        for (ICEMediaStream mediaStream : this.__mediaStreams) {
            if (mediaStream.getCheckList().getState() == ICECheckListState.Running) {
                for (ICECandidatePair candidatePair : mediaStream.getCheckList().getCandidatePairs()) {
                    if (candidatePair.getState() == ICECandidatePairState.Waiting) {
                        return candidatePair;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Payload types 0–127 index the table directly; a negative byte value would throw
     * ArrayIndexOutOfBoundsException.
     */
    private ICEMediaStream getMediaStream(byte payloadType) {
        return _mediaStreamsByFormat[payloadType];
    }
}
