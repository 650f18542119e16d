/*
 * Runs one peer connection on an ICE agent. initializeInternal resolves the configured server
 * addresses through DNS into _resolvedServerAddresses. createInternal and acceptInternal then
 * create the agent when none exists and hand it offer/answer work. Each ICE request carries the
 * caller's success and failure actions as dynamic values, and the matching
 * on...Success/on...Failure handlers read them back and invoke them. Agent events are turned into
 * BaseLink raise calls, with incoming RTP optionally passing through a per-stream jitter buffer.
 * The send methods check the link state, the negotiated stream and the payload type before passing
 * packets to the agent.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.EmptyAction;
import fm.Global;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * <div><p>A <code>Link</code> represents a connection to a remote peer and is broken up into multiple media streams (<code>Stream</code>).</p></div>
 */
public class Link extends BaseLink
{
    /**
     * Creates the agent in the controlled role only when none exists yet. If an offer was created
     * earlier, the existing controlling agent is reused here to accept the answer, and
     * onAcceptInternalFailure relies on that role to word its message.
     */
    void acceptInternal(AcceptArgs acceptArgs, final EmptyAction complete, final SingleAction<Exception> error) throws Exception, TLSFatalAlert
    {
        if (_agent == null)
        {
            _agent = createAgent(ICEAgentRole.Controlled);
            attachEvents();
        }
        ICEAcceptArgs acceptIceArgs = new ICEAcceptArgs(acceptArgs.getOfferAnswer());
        // The agent calls these handlers back. Any exception they throw is caught and dropped
        // here, so it never reaches the agent.
        acceptIceArgs.setOnFailure(new SingleAction<ICEAcceptFailureArgs>() { public void invoke(ICEAcceptFailureArgs e) { try { onAcceptInternalFailure(e); } catch (Exception ex) { } } });
        acceptIceArgs.setOnSuccess(new SingleAction<ICEAcceptSuccessArgs>() { public void invoke(ICEAcceptSuccessArgs e) { try { onAcceptInternalSuccess(e); } catch (Exception ex) { } } });
        // The caller's actions travel on the args under the keys "success" and "failure".
        // onAcceptInternalSuccess and onAcceptInternalFailure look them up by these exact keys, so
        // both sides must use the same strings.
        acceptIceArgs.setDynamicValue("success", complete);
        acceptIceArgs.setDynamicValue("failure", error);
        _agent.accept(acceptIceArgs);
    }

    /**
     * Requires that createInternal or acceptInternal has already created the agent; with _agent
     * still null this dereference throws.
     */
    void addRemoteCandidateInternal(Candidate candidate) throws Exception
    {
        _agent.addRemoteCandidate(candidate);
    }

    /**
     * Only called right after a new agent is assigned, so each agent gets one set of these
     * subscriptions.
     */
    private void attachEvents() throws Exception
    {
        _agent.addOnInit(new SingleAction<ICEAgentInitArgs>() { public void invoke(ICEAgentInitArgs e) { try { onAgentInit(e); } catch (Exception ex) { } } });
        _agent.addOnUp(new SingleAction<ICEAgentUpArgs>() { public void invoke(ICEAgentUpArgs e) { try { onAgentUp(e); } catch (Exception ex) { } } });
        _agent.addOnCandidate(new SingleAction<ICEAgentCandidateArgs>() { public void invoke(ICEAgentCandidateArgs e) { try { onAgentCandidate(e); } catch (Exception ex) { } } });
        _agent.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() { public void invoke(ICEAgentReceiveRTPArgs e) { try { onAgentReceiveRTP(e); } catch (Exception ex) { } } });
        _agent.addOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() { public void invoke(ICEAgentReceiveRTCPArgs e) { try { onAgentReceiveRTCP(e); } catch (Exception ex) { } } });
        _agent.addOnDown(new SingleAction<ICEAgentDownArgs>() { public void invoke(ICEAgentDownArgs e) { try { onAgentDown(e); } catch (Exception ex) { } } });
    }

    void closeInternal(CloseArgs closeArgs, SingleAction<Exception> complete) throws Exception
    {
        // With no agent there is nothing to disconnect, so completion is reported at once with a
        // null exception.
        if (_agent == null)
        {
            complete.invoke(null);
        }
        else
        {
            ICEDisconnectArgs disconnectIceArgs = new ICEDisconnectArgs(closeArgs.getReason());
            disconnectIceArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs e) { try { onDisconnectComplete(e); } catch (Exception ex) { } } });
            // onDisconnectComplete reads this action back under "complete" and passes it the
            // agent's exception, which may be null.
            disconnectIceArgs.setDynamicValue("complete", complete);
            _agent.disconnect(disconnectIceArgs);
        }
    }

    /**
     * Reads _resolvedServerAddresses, which initializeInternal fills, so initialization should
     * finish first. getMediaStreams also records the Stream behind each ICE media stream while
     * building this agent's streams.
     */
    private ICEAgent createAgent(ICEAgentRole role) throws Exception, TLSFatalAlert
    {
        ICEAgent agent = new ICEAgent(role, _resolvedServerAddresses, getMediaStreams(), super.getRelayUsername(), getRelayRealm(), super.getRelayPassword(), getDtlsCertificate());
        // Early candidates are enabled only when the candidate mode is Early; every other mode
        // turns them off.
        agent.setEarlyCandidates(super.getCandidateMode() == CandidateMode.Early);
        agent.setEarlyCandidatesTimeout(getEarlyCandidatesTimeout());
        agent.setVirtualAdapters(getVirtualAdapters());
        agent.setSuppressPrivateCandidates(getSuppressPrivateCandidates());
        agent.setSuppressPublicCandidates(getSuppressPublicCandidates());
        agent.setSuppressRelayCandidates(getSuppressRelayCandidates());
        return agent;
    }

    private void onDisconnectComplete(ICEDisconnectCompleteArgs e)
    {
        // The unchecked cast holds because closeInternal stores a SingleAction<Exception> under
        // this key.
        SingleAction<Exception> complete = (SingleAction<Exception>)e.getDynamicValue("complete");
        complete.invoke(e.getException());
    }

    void createInternal(CreateArgs createArgs, boolean offer, final SingleAction<OfferAnswer> success, final SingleAction<Exception> error) throws Exception, TLSFatalAlert
    {
        if (_agent == null)
        {
            // An offerer takes the controlling role and an answerer the controlled role. An
            // existing agent keeps its role whatever the offer flag says.
            _agent = createAgent(offer ? ICEAgentRole.Controlling : ICEAgentRole.Controlled);
            attachEvents();
        }
        ICECreateArgs createIceArgs = new ICECreateArgs();
        createIceArgs.setOnFailure(new SingleAction<ICECreateFailureArgs>() { public void invoke(ICECreateFailureArgs e) { try { onCreateInternalFailure(e); } catch (Exception ex) { } } });
        createIceArgs.setOnSuccess(new SingleAction<ICECreateSuccessArgs>() { public void invoke(ICECreateSuccessArgs e) { try { onCreateInternalSuccess(e); } catch (Exception ex) { } } });
        // Read back by onCreateInternalSuccess and onCreateInternalFailure under these same keys.
        createIceArgs.setDynamicValue("success", success);
        createIceArgs.setDynamicValue("failure", error);
        _agent.create(createIceArgs);
    }

    /**
     * Runs once per configured server address, possibly on another thread. Only the first resolved
     * address is used, paired with the port parsed during initialization.
     */
    private void dnsResolveCallback(String[] serverAddress, Object tag)
    {
        final LinkInitializeState state = (LinkInitializeState)tag;
        // A failed lookup that yields null falls back to the loopback address, so the slot is
        // still filled and the countdown still advances.
        if (serverAddress == null)
        {
	        serverAddress = new String[] { "127.0.0.1" };
        }
        TransportAddress resolvedServerAddress = new TransportAddress(serverAddress[0], state.getPort());
        Log.infoFormat("Server address resolved to {0}.", new String[] { resolvedServerAddress.toString() });

        // The lock makes the slot write and the decrement atomic across concurrent callbacks. Only
        // the callback that brings the count to zero continues. For example, with three addresses
        // the counts after each callback are 2, 1 and 0, and just the third one invokes complete.
        synchronized (_resolvesRemainingLock)
        {
            // Each result goes into its own index, so the order in which callbacks arrive does not
            // matter.
            _resolvedServerAddresses[state.getIndex()] = resolvedServerAddress;
            _resolvesRemaining--;
            if (_resolvesRemaining > 0)
            {
                return;
            }
        }

        // Runs outside the lock, after every slot has been written.
        if (state.getComplete() != null)
        {
            state.getComplete().invoke(this);
        }
    }

    private void doRaiseReceiveRTCP(RTCPPacket[] packets, ICEMediaStream mediaStream) throws Exception
    {
        // The args get a Stream rebuilt from the ICE media stream. getStream, by contrast, returns
        // the configured Stream that setStream stored, and that Stream is notified first, then the
        // link.
        Stream stream = Stream.fromICEMediaStream(mediaStream);
	    LinkReceiveRTCPArgs linkReceiveRTCPArgs = new LinkReceiveRTCPArgs();
	    linkReceiveRTCPArgs.setLink(this);
	    linkReceiveRTCPArgs.setConference(super.getConference());
	    linkReceiveRTCPArgs.setPackets(packets);
	    linkReceiveRTCPArgs.setStream(stream);
	    linkReceiveRTCPArgs.setDynamicProperties(super.getDynamicProperties());

        getStream(mediaStream).doRaiseReceiveRTCP(linkReceiveRTCPArgs);
        super.raiseReceiveRTCP(linkReceiveRTCPArgs);
    }

    private void doRaiseReceiveRTP(RTPPacket packet, ICEMediaStream mediaStream, ICEMediaFormat mediaFormat) throws Exception
    {
        Stream stream = Stream.fromICEMediaStream(mediaStream);
	    LinkReceiveRTPArgs linkReceiveRTPArgs = new LinkReceiveRTPArgs();
	    linkReceiveRTPArgs.setLink(this);
	    linkReceiveRTPArgs.setConference(super.getConference());
	    linkReceiveRTPArgs.setPacket(packet);
	    linkReceiveRTPArgs.setStream(stream);
	    // May be null when none of the stream's formats uses the received RTP payload type.
	    linkReceiveRTPArgs.setStreamFormat(getMatchingStreamFormat(stream, mediaFormat));
	    linkReceiveRTPArgs.setDynamicProperties(super.getDynamicProperties());

        getStream(mediaStream).doRaiseReceiveRTP(linkReceiveRTPArgs);
        super.raiseReceiveRTP(linkReceiveRTPArgs);
    }

    /**
     * Server-reflexive and peer-reflexive both map to Public, and relayed maps to Relay. Any other
     * value, including null, falls through to Private.
     */
    private CandidateType getCandidateTypeFromSDP(String sdpCandidateType)
    {
        if (Objects.equals(sdpCandidateType, SDPCandidateType.getServerReflexive())) { return CandidateType.Public; }
        if (Objects.equals(sdpCandidateType, SDPCandidateType.getPeerReflexive())) { return CandidateType.Public; }
        if (Objects.equals(sdpCandidateType, SDPCandidateType.getRelayed())) { return CandidateType.Relay; }
        return CandidateType.Private;
    }

    /**
     * <div>True if any of the active candidate pairs are relayed; false otherwise.</div>
     */
    public boolean getIsRelayed() throws Exception
    {
        // A null result from the lengths check and an empty array both yield false.
        boolean[] isRelayed = getIsStreamRelayed();
        if (isRelayed != null)
        {
            for (boolean streamRelayed : isRelayed)
            {
                if (streamRelayed)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * <div>Returns, for each active candidate pair, whether it is relayed; returns null if the local and remote type counts differ.</div>
     */
    public boolean[] getIsStreamRelayed() throws Exception
    {
        CandidateType[] localCandidateTypes = getLocalCandidateTypes();
        CandidateType[] remoteCandidateTypes = getRemoteCandidateTypes();
        // The two arrays are paired by position, so differing lengths make the pairing meaningless
        // and null is returned.
        if (ArrayExtensions.getLength(localCandidateTypes) != ArrayExtensions.getLength(remoteCandidateTypes))
        {
            return null;
        }
        boolean[] isRelayed = new boolean[ArrayExtensions.getLength(localCandidateTypes)];
        for (int i = 0; i < ArrayExtensions.getLength(isRelayed); i++)
        {
            CandidateType localCandidateType = localCandidateTypes[i];
            CandidateType remoteCandidateType = remoteCandidateTypes[i];
            // A pair counts as relayed if either end is a relay candidate. For example, local
            // Private with remote Relay gives true.
            isRelayed[i] = localCandidateType == CandidateType.Relay || remoteCandidateType == CandidateType.Relay;
        }
        return isRelayed;
    }

    /**
     * <div>Gets the local candidates of the active candidate pairs.</div>
     */
    public Candidate[] getLocalCandidates() throws Exception
    {
        // Streams without an active pair, or whose pair has no local candidate, are skipped. The
        // result can therefore be shorter than the stream count, and it is an empty array, not
        // null, when there is no agent.
        ArrayList<Candidate> local = new ArrayList<Candidate>();
        if (_agent != null && _agent.getMediaStreams() != null)
        {
            for (ICEMediaStream stream : _agent.getMediaStreams())
            {
                if (stream.getActiveCandidatePair() != null)
                {
                    ICECandidate candidate = stream.getActiveCandidatePair().getLocalCandidate();
                    if (candidate != null)
                    {
                        local.add(candidate.toCandidate());
                    }
                }
            }
        }
        return local.toArray(new Candidate[0]);
    }

    /**
     * <div>Gets the types of the local candidates of the active candidate pairs.</div>
     */
    public CandidateType[] getLocalCandidateTypes() throws Exception
    {
        ArrayList<CandidateType> local = new ArrayList<CandidateType>();
        if (_agent != null && _agent.getMediaStreams() != null)
        {
            for (ICEMediaStream stream : _agent.getMediaStreams())
            {
                if (stream.getActiveCandidatePair() != null)
                {
                    // Adds one entry per stream that has an active pair, in agent stream order,
                    // which is the order getIsStreamRelayed relies on.
                    local.add(getCandidateTypeFromSDP(SDPCandidateType.getCandidateTypeForCandidate(stream.getActiveCandidatePair().getLocalCandidate())));
                }
            }
        }
        return local.toArray(new CandidateType[0]);
    }

    private StreamFormat getMatchingStreamFormat(Stream stream, ICEMediaFormat mediaFormat)
    {
        // Returns the first format whose payload type equals the packet's, or null when none
        // matches.
        for (StreamFormat format : stream.getFormats())
        {
            if (format.getPayloadType() == mediaFormat.getRtpPayloadType())
            {
                return format;
            }
        }
        return null;
    }

    private ICEMediaStream[] getMediaStreams() throws Exception
    {
        // 96 is the first dynamic RTP payload type. Each conversion starts numbering at the
        // current value and reports through the holder where the next stream should start, so
        // streams continue one shared sequence.
        int payloadType = 96;
        int streamIndex = 0;
        ArrayList<ICEMediaStream> mediaStreams = new ArrayList<ICEMediaStream>();
        for (Stream stream : super.getStreams())
        {
            IntegerHolder payloadTypeHolder = new IntegerHolder(0);
            // streamIndex gives each ICE stream its position: 0, 1, 2 and so on, in the order of
            // the configured streams.
            ICEMediaStream mediaStream = Stream.toICEMediaStream(stream, payloadType, payloadTypeHolder, _resolvedServerAddresses, streamIndex++);
            payloadType = payloadTypeHolder.getValue();
	        // The link-wide RTP port range and the per-stream queue and jitter settings are copied
	        // onto the ICE stream for the agent to use.
	        mediaStream._rtpPortMin = super.getRtpPortMin();
	        mediaStream._rtpPortMax = super.getRtpPortMax();
	        mediaStream._maxQueuedPackets = stream.getMaxQueuedPackets();
	        mediaStream._jitterBufferDelay = stream.getJitterBufferDelay();
            mediaStreams.add(mediaStream);

            //store for easy access later
            setStream(mediaStream, stream);
        }
        return mediaStreams.toArray(new ICEMediaStream[0]);
    }

    private Stream getNegotiatedStream(ICEMediaStream mediaStream)
    {
        // Null until onAgentUp stores a negotiated Stream. A stream that was disabled at
        // negotiation never gets one.
        return Global.tryCast(mediaStream.getDynamicValue(_negotiatedStreamKey), Stream.class);
    }

    /**
     * <div>Gets the remote candidates of the active candidate pairs.</div>
     */
    public Candidate[] getRemoteCandidates() throws Exception
    {
        ArrayList<Candidate> remote = new ArrayList<Candidate>();
        if (_agent != null && _agent.getMediaStreams() != null)
        {
            for (ICEMediaStream stream : _agent.getMediaStreams())
            {
                if (stream.getActiveCandidatePair() != null)
                {
                    ICECandidate candidate = stream.getActiveCandidatePair().getRemoteCandidate();
                    if (candidate != null)
                    {
                        remote.add(candidate.toCandidate());
                    }
                }
            }
        }
        return remote.toArray(new Candidate[0]);
    }

    /**
     * <div>Gets the types of the remote candidates of the active candidate pairs.</div>
     */
    public CandidateType[] getRemoteCandidateTypes() throws Exception
    {
        ArrayList<CandidateType> remote = new ArrayList<CandidateType>();
        if (_agent != null && _agent.getMediaStreams() != null)
        {
            for (ICEMediaStream stream : _agent.getMediaStreams())
            {
                if (stream.getActiveCandidatePair() != null)
                {
                    remote.add(getCandidateTypeFromSDP(SDPCandidateType.getCandidateTypeForCandidate(stream.getActiveCandidatePair().getRemoteCandidate())));
                }
            }
        }
        return remote.toArray(new CandidateType[0]);
    }

    private Stream getStream(ICEMediaStream mediaStream)
    {
        // Returns the configured Stream recorded by getMediaStreams; the negotiated one is stored
        // under a different key.
        return Global.tryCast(mediaStream.getDynamicValue(_streamKey), Stream.class);
    }

    void initializeInternal(final SingleAction<Link> complete)
    {
        String[] serverAddresses = super.getServerAddresses();
        // With no server addresses the resolved array is empty, and complete runs synchronously
        // before returning.
        if (serverAddresses == null || ArrayExtensions.getLength(serverAddresses) == 0)
        {
            _resolvesRemaining = 0;
            _resolvedServerAddresses = new TransportAddress[_resolvesRemaining];
            if (complete != null)
            {
                complete.invoke(this);
            }
            return;
        }
        // The full count is set before any lookup starts, so a callback that arrives during the
        // loop, even synchronously, only decrements and cannot reach zero early.
        _resolvesRemaining = ArrayExtensions.getLength(serverAddresses);
        _resolvedServerAddresses = new TransportAddress[_resolvesRemaining];
        for (int i = 0; i < ArrayExtensions.getLength(serverAddresses); i++)
        {
            String serverAddress = serverAddresses[i];
            String serverIPAddress = null;
            int serverPort = 0;
            {
                Holder<String> serverIPAddressHolder = new Holder<String>(serverIPAddress);
                IntegerHolder serverPortHolder = new IntegerHolder(serverPort);
                // The holders carry the parsed host and port back out of parseAddress.
                BaseConference.parseAddress(serverAddress, serverIPAddressHolder, serverPortHolder);
                serverIPAddress = serverIPAddressHolder.getValue();
                serverPort = serverPortHolder.getValue();
            }
            LinkInitializeState dnsResolveCallbackState = new LinkInitializeState();
            dnsResolveCallbackState.setComplete(complete);
            dnsResolveCallbackState.setPort(serverPort);
            dnsResolveCallbackState.setIndex(i);
            // The state object carries the port and slot index to dnsResolveCallback through the
            // tag argument.
            Dns.resolve(serverIPAddress, new DoubleAction<String[], Object>() { public void invoke(String[] serverAddress, Object tag) { try { dnsResolveCallback(serverAddress, tag); } catch (Exception e) { } } }, dnsResolveCallbackState);
        }
    }

    private void onAcceptInternalFailure(ICEAcceptFailureArgs e) throws Exception
    {
        // A controlling agent was accepting an answer to its own offer; a controlled one was
        // accepting an offer.
        ICEAgentRole role = _agent.getRole();
        String error = "";
        if (role == ICEAgentRole.Controlling)
        {
            error = "Could not accept answer.";
        }
        else
        {
            error = "Could not accept offer.";
        }
        // The agent is disconnected before the caller's failure action runs. The reported
        // exception joins the prefix with the inner message and keeps the inner exception as its
        // cause.
        _agent.disconnect(new ICEDisconnectArgs(error));

        SingleAction<Exception> failure = (SingleAction<Exception>)e.getDynamicValue("failure");
        failure.invoke(new Exception(StringExtensions.format("{0} {1}", error, e.getException().getMessage()), e.getException()));
    }

    private void onAcceptInternalSuccess(ICEAcceptSuccessArgs e)
    {
        EmptyAction success = (EmptyAction)e.getDynamicValue("success");
        success.invoke();
    }

    private void onAgentCandidate(ICEAgentCandidateArgs e) throws Exception
    {
        super.raiseCandidate(e.getCandidate());
    }

    private void onAgentDown(ICEAgentDownArgs e) throws Exception
    {
        // A reason such as "timeout" turns the description into "Link closed. (timeout)". A null
        // or empty reason leaves it unchanged.
        String description = "Link closed.";
        if (!StringExtensions.isNullOrEmpty(e.getReason()))
        {
            description = StringExtensions.concat(description, " (", e.getReason(), ")");
        }
        super.raiseDown(new Exception(description), e.getReason());
    }

    private void onAgentInit(ICEAgentInitArgs e) throws Exception
    {
        // Passes true only when the agent is controlling.
        super.raiseInit(e.getRole() == ICEAgentRole.Controlling);
    }

    private void onAgentReceiveRTCP(ICEAgentReceiveRTCPArgs e) throws Exception
    {
        doRaiseReceiveRTCP(e.getPackets(), e.getMediaStream());
    }

    private void onAgentReceiveRTP(ICEAgentReceiveRTPArgs e) throws Exception
    {
        // Packets go straight out when the stream has no negotiated entry or no jitter buffer,
        // which onAgentUp creates only for a positive jitter delay.
        Stream stream = getNegotiatedStream(e.getMediaStream());
        if (stream == null || stream._jitterBuffer == null)
        {
            doRaiseReceiveRTP(e.getPacket(), e.getMediaStream(), e.getMediaFormat());
        }
        else
        {
            JitterBuffer jitterBuffer = stream._jitterBuffer;
            JitterBufferPacket packet = new JitterBufferPacket();
            packet.setPacket(e.getPacket());
            packet.setMediaStream(e.getMediaStream());
            packet.setMediaFormat(e.getMediaFormat());
            // The new packet is buffered first, and then at most getMaxDepth packets are drained.
            // Draining stops at the first null, so a packet can stay held until later arrivals let
            // the buffer release it.
            jitterBuffer.addPacket(packet);
            for (int i = 0; i < jitterBuffer.getMaxDepth(); i++)
            {
                packet = jitterBuffer.removePacket();
                if (packet != null)
                {
                    doRaiseReceiveRTP(packet.getPacket(), packet.getMediaStream(), packet.getMediaFormat());
                }
                else
                {
                    break;
                }
            }
        }
    }

    private void onAgentUp(ICEAgentUpArgs e) throws Exception
    {
        ArrayList<Stream> negotiatedStreams = new ArrayList<Stream>();
        // Disabled streams get no negotiated Stream and no jitter buffer, and are left out of the
        // negotiated list.
        for (int i = 0; i < ArrayExtensions.getLength(e.getMediaStreams()); i++)
        {
            ICEMediaStream mediaStream = e.getMediaStreams()[i];
            if (!mediaStream.getDisabled())
            {
                Stream stream = Stream.fromICEMediaStream(mediaStream);
	            if (stream.getJitterBufferDelay() > 0)
	            {
		            JitterBuffer jitterBuffer = new JitterBuffer(5);
		            jitterBuffer.setName(mediaStream.getSdpMediaType());
		            // The buffer is kept on the negotiated Stream that setNegotiatedStream
		            // attaches, which is how onAgentReceiveRTP finds it.
		            stream._jitterBuffer = jitterBuffer;
	            }
	            negotiatedStreams.add(stream);
                setNegotiatedStream(mediaStream, stream);
            }
        }
        // The negotiated list is replaced before raiseUp, so Up listeners and later send calls see
        // the current streams.
        super.__negotiatedStreams = negotiatedStreams.toArray(new Stream[0]);
        super.raiseUp();
    }

    private void onCreateInternalFailure(ICECreateFailureArgs e) throws Exception
    {
        // A controlling agent was creating an offer and a controlled one an answer. As on the
        // accept path, the agent is disconnected before failure is reported.
        ICEAgentRole role = _agent.getRole();
        String error = "";
        if (role == ICEAgentRole.Controlling)
        {
            error = "Could not create offer.";
        }
        else
        {
            error = "Could not create answer.";
        }
        _agent.disconnect(new ICEDisconnectArgs(error));

        SingleAction<Exception> failure = (SingleAction<Exception>)e.getDynamicValue("failure");
        failure.invoke(new Exception(StringExtensions.format("{0} {1}", error, e.getException().getMessage()), e.getException()));
    }

    private void onCreateInternalSuccess(ICECreateSuccessArgs e)
    {
        // The unchecked cast holds because createInternal stores a SingleAction<OfferAnswer> under
        // this key.
        SingleAction<OfferAnswer> success = (SingleAction<OfferAnswer>)e.getDynamicValue("success");
        success.invoke(e.getOfferAnswer());
    }

    /**
     * <div>Sends the specified RTCP packets over the link.</div>
     */
    public int sendRTCP(Stream stream, RTCPPacket[] packets) throws Exception
    {
        // A missing agent or a link that is not open returns -1 before the packets are checked, so
        // a null array only throws on an open link. A null or unnegotiated stream also returns -1
        // rather than throwing.
        if (_agent == null || !super.getIsOpened())
        {
            return -1;
        }
        if (packets == null)
        {
            throw new Exception("Packets cannot be null.");
        }
        if (stream == null)
        {
            return -1;
        }
        Stream negotiatedStream = stream.getMatchingNegotiatedStream(super.getNegotiatedStreams());
        if (negotiatedStream == null)
        {
            return -1;
        }
        // The payload type comes from the negotiated stream's format. It must be within 0–127 and
        // outside 72–76; for example, 74 throws while 111 goes through.
        int payloadType = negotiatedStream.getFormat().getPayloadType();
        if (payloadType > 127)
        {
            throw new Exception("Payload types greater than 127 are not allowed.");
        }
        if (payloadType < 0)
        {
            throw new Exception("Payload types less than 0 are not allowed.");
        }
        if (payloadType >= 72 && payloadType <= 76)
        {
            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
        }
        // The range checks above guarantee the value fits in a byte without turning negative.
        return _agent.sendRTCP((byte)payloadType, packets);
    }

    /**
     * <div>Sends the specified RTCP packet over the link.</div>
     */
    public int sendRTCP(Stream stream, RTCPPacket packet) throws Exception
    {
        // Wraps the single packet in a one-element array and applies the array overload's rules.
        return sendRTCP(stream, new RTCPPacket[] { packet });
    }

    /**
     * <div>Sends the specified RTP packet over the link.</div>
     */
    public int sendRTP(Stream stream, StreamFormat streamFormat, RTPPacket packet) throws Exception
    {
        // Follows the same order as sendRTCP. The format must also match one negotiated for this
        // stream, and the payload type is taken from that negotiated format rather than from the
        // caller's.
        if (_agent == null || !super.getIsOpened())
        {
            return -1;
        }
        if (packet == null)
        {
            throw new Exception("Packet cannot be null.");
        }
        if (stream == null)
        {
            return -1;
        }
        Stream negotiatedStream = stream.getMatchingNegotiatedStream(super.getNegotiatedStreams());
        if (negotiatedStream == null)
        {
            return -1;
        }
        if (streamFormat == null)
        {
            return -1;
        }
        StreamFormat negotiatedStreamFormat = streamFormat.getMatchingNegotiatedFormat(negotiatedStream.getFormats());
        if (negotiatedStreamFormat == null)
        {
            return -1;
        }
        int payloadType = negotiatedStreamFormat.getPayloadType();
        if (payloadType > 127)
        {
            throw new Exception("Payload types greater than 127 are not allowed.");
        }
        if (payloadType < 0)
        {
            throw new Exception("Payload types less than 0 are not allowed.");
        }
        if (payloadType >= 72 && payloadType <= 76)
        {
            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
        }
        return _agent.sendRTP((byte)payloadType, packet);
    }

    private void setNegotiatedStream(ICEMediaStream mediaStream, Stream stream)
    {
        // Stored under a different key from setStream, so one ICE stream can hold both its
        // configured and its negotiated Stream.
        mediaStream.setDynamicValue(_negotiatedStreamKey, stream);
    }

    private void setStream(ICEMediaStream mediaStream, Stream stream)
    {
        mediaStream.setDynamicValue(_streamKey, stream);
    }

    /**
     * Null until createInternal or acceptInternal creates it; closeInternal and the getters check
     * for null, while the other members assume it exists.
     */
    private ICEAgent _agent = null;
    private static int _expiration_day = 28;
    private static int _expiration_month = 9;
    private static int _expiration_year = 2014;
    private static String _negotiatedStreamKey = "fm.icelink.negotiatedStream";
    /**
     * One slot per configured server address, in configuration order; empty when none are
     * configured.
     */
    private TransportAddress[] _resolvedServerAddresses;
    /**
     * Counts outstanding DNS lookups and is only decremented under _resolvesRemainingLock.
     */
    private int _resolvesRemaining = 0;
    private Object _resolvesRemainingLock = new Object();
    private static String _streamKey = "fm.icelink.stream";
    
    /**
     * <div>Instantiate a new link with LAN/WAN support.</div>
     */
    public Link() throws Exception
    {
        // Logs the evaluation expiry and throws once it has passed, so no Link can be constructed
        // afterward.
        super();
                Log.info("Link initializing with LAN/WAN support.");
        Log.warn(StringExtensions.format("Evaluation period expires on {0}-{1}-{2}.", IntegerExtensions.toString(_expiration_year), IntegerExtensions.toString(_expiration_month), IntegerExtensions.toString(_expiration_day)));
    
                    Link.throwExceptionIfExpired("Cannot create Link.");
    }

                                                                                    private static boolean isExpired()
    {
        // Expiry falls at midnight at the start of the configured day. The link counts as expired
        // once the current time's ticks exceed that instant's.
        Date expirationDate = DateExtensions.createDate(_expiration_year, _expiration_month, _expiration_day, 0, 0, 0);
        return DateExtensions.getTicks(expirationDate) < DateExtensions.getTicks(DateExtensions.getNow());
    }
            
                    private static void throwExceptionIfExpired(String message) throws Exception
        {
                                                                                if (isExpired())
            {
                // The caller's message is placed before the expiry notice, and the combined text
                // is both logged and thrown.
                String errorMessage = StringExtensions.format("{0} The evaluation period has expired. Please contact your sales representative.", message);
                Log.warn(errorMessage);
                throw new Exception(errorMessage);
            }
                                                }  
    }
