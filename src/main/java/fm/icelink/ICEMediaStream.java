/*
 * Manages one ICE media stream: it gathers host, server-reflexive and relayed candidates, keeps
 * the candidate pairs, and chooses SRTP keys either from SDP crypto attributes or from a DTLS
 * handshake. It then sends and receives RTP and RTCP over the active pair. discoverCandidates
 * sends STUN binding and TURN allocate requests; their callbacks retry, move on to the next server
 * and finally add and announce the new candidates. Both the send and receive paths use one
 * Encryptor, which stays null until initialize or the DTLS thread sets it, so media is dropped or
 * refused before then. The receive clock, the locked active pair and the closed flag are shared by
 * network callbacks and senders.
 */
package fm.icelink;

import fm.ByteInputStream;
import fm.CallbackState;
import fm.Holder;
import fm.Log;
import fm.ManagedThread;
import fm.NetworkBuffer;

import java.util.ArrayList;

/// <summary>
/// Provides facilities to helps you manage an ICE media stream.
/// </summary>
class ICEMediaStream extends fm.Dynamic
{
    /**
     * Holds the background thread that startDtls creates to run the blocking handshake in doDtls;
     * it is created at most once, because startDtls only goes on from the Inactive state.
     */
    private fm.ManagedThread __dtlsThread;
    private void setSdpMediaType(String value){_sdpMediaType = value;}

    /// <summary>
    /// Gets the media type of this stream in standard SDP format.
    /// </summary>
    public String getSdpMediaType(){return _sdpMediaType;}
    /**
     * The media type string; toString returns it, and findMatchingMediaStream compares it for
     * exact equality with remote streams, so spelling and case must match the remote description.
     */
    private String _sdpMediaType;

    private void setComponent(ICEComponent value){_component = value;}

    /// <summary>
    /// Gets this stream's ICE component.
    /// </summary>
    public ICEComponent getComponent(){return _component;}
    private ICEComponent _component;

    /// <summary>
    /// Gets the canonical name (CNAME) of the stream's owner.
    /// </summary>
    String getCname(){return _cname;}
    void setCname(String value){_cname = value;}
    private String _cname;

    /**
     * Local ICE credentials; toSDPMediaDescription writes them as the ice-ufrag and ice-pwd
     * attributes, and fromSDPMediaDescription fills them from a parsed description.
     */
    String getUsername(){return _username;}
    void setUsername(String value){_username = value;}
    private String _username;

    String getPassword(){return _password;}
    void setPassword(String value){_password = value;}
    private String _password;

    /**
     * Peer ICE credentials, filled in by initialize from the matched remote stream.
     */
    String getPeerUsername(){return _peerUsername;}
    void setPeerUsername(String value){_peerUsername = value;}
    private String _peerUsername;

    String getPeerPassword(){return _peerPassword;}
    void setPeerPassword(String value){_peerPassword = value;}
    private String _peerPassword;

    /// <summary>
    /// Gets the payload formats supported by the stream.
    /// </summary>
    public ICEMediaFormat[] getMediaFormats(){return __mediaFormats.toArray(new ICEMediaFormat[0]);}
    /**
     * Ordered list of payload formats; getMediaFormats copies it into a new array on every call,
     * so loops such as getMediaFormatFromPayloadType work on a snapshot and callers cannot change
     * the list through the returned array.
     */
    private ArrayList<ICEMediaFormat> __mediaFormats = new ArrayList<ICEMediaFormat>();

    /// <summary>
    /// Adds a payload format to the stream.
    /// </summary>
    /// <param name="mediaFormat">The media format.</param>
    public void addMediaFormat(ICEMediaFormat mediaFormat){
        // Duplicates are not rejected, so the same format can appear twice and is then written
        // twice as an rtpmap attribute.
        __mediaFormats.add(mediaFormat);
    }

    /// <summary>
    /// Removes a payload format from the stream.
    /// </summary>
    /// <param name="mediaFormat">The payload format.</param>
    /// <returns>True if the payloads format was successfully removed; otherwise false.</returns>
    public boolean removeMediaFormat(ICEMediaFormat mediaFormat){
        // Removes only the first equal entry, as ArrayList.remove does, and returns false when
        // nothing matched.
        return __mediaFormats.remove(mediaFormat);
    }

    /**
     * Each suppression flag is read from the agent and reads as false while no agent is attached.
     */
    boolean getSuppressPrivateCandidates()
    {
        return getAgent() != null && getAgent().getSuppressPrivateCandidates();
    }

    boolean getSuppressPublicCandidates()
    {
        return getAgent() != null && getAgent().getSuppressPublicCandidates();
    }

    boolean getSuppressRelayCandidates()
    {
        return getAgent() != null && getAgent().getSuppressRelayCandidates();
    }

    /**
     * This forwarding helper and the ones below do nothing when no agent is attached, so events
     * raised before setAgent are lost rather than queued.
     */
    private void raiseLocalCandidate(ICECandidate candidate)
        throws Exception
    {
        if (getAgent() != null)
        {
            getAgent().raiseLocalCandidate(candidate);
        }
    }

    private void raisePeerClose(String reason)
        throws Exception
    {
        if (getAgent() != null)
        {
            getAgent().raisePeerClose(reason);
        }
    }

    /**
     * Every inbound STUN request counts as traffic for liveness before it is forwarded, so
     * connectivity checks alone keep a locked stream alive.
     */
    void raiseRequest(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress)
        throws Exception, TLSFatalAlert
    {
        receivedSomething();

        if (getAgent() != null)
        {
            getAgent().raisePeerRequest(request, localCandidate, remoteAddress, this);
        }
    }

    /**
     * Entry point for non-STUN, non-DTLS datagrams; the receive clock is updated before any check,
     * so even packets that are later dropped keep the stream alive.
     */
    void raiseData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
        throws Exception
    {
        receivedSomething();

        // Packets are dropped until an Encryptor exists, that is, before initialize picks an SDES
        // suite or the DTLS handshake finishes.
        if (getAgent() != null && _encryptor != null)
        {
            RTPPacket rtpPacket = null;
            RTCPPacket[] rtcpPackets = null;
            try
            {
                // RTP is tried first, and only a null result, meaning the data was not RTP, leads
                // to an RTCP attempt. A null RTCP result drops the data silently, while an empty
                // array means it looked like RTCP but no packet could be parsed.
                rtpPacket = _encryptor.decryptRTP(data);
                if (rtpPacket == null)
                {
                    rtcpPackets = _encryptor.decryptRTCP(data);
                    if (rtcpPackets != null)
                    {
                        if (fm.ArrayExtensions.getLength(rtcpPackets) == 0)
                        {
                            fm.Log.warnFormat("Could not parse RTCP packets from {0}.", new String[] { remoteAddress.toString() });
                        }
                        else
                        {
                            processRTCPPackets(rtcpPackets, localCandidate, remoteAddress);
                        }
                    }
                }
                else
                {
                    processRTPPacket(rtpPacket, localCandidate, remoteAddress);
                }
            }
            catch (Exception ex)
            {
                // Decryption or handler failures are only logged, so one bad packet never
                // propagates back to the caller that delivered it.
                fm.Log.warn(fm.StringExtensions.format("Could not decrypt data from {0}.", remoteAddress.toString()), ex);
            }
        }
    }

    /**
     * Hands a DTLS record to the transport that the handshake thread reads from; any exception
     * while delivering it is logged and swallowed.
     */
    void raiseDtls(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress) {
        try
        {
            receivedSomething();

            __dtlsTransport.deliverReceivedPacket(data);
        }
        catch (Exception ex)
        {
            fm.Log.warn(fm.StringExtensions.format("Could not process DTLS packet from {0}.", remoteAddress.toString()), ex);
        }
    }

    /**
     * Stores the current UTC time in ticks; checkForLiveness subtracts this value from the current
     * time to detect a dead stream.
     */
    private void receivedSomething()
    {
        _lastReceivedTicks = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow());
    }

    /**
     * The three send hooks share one rule: a send may go ahead unless checkForLiveness finds the
     * locked stream silent for too long, in which case they return false after the dead-stream
     * event.
     */
    boolean raiseSendData()
        throws Exception
    {
        return sendingSomething();
    }

    boolean raiseSendRequest()
        throws Exception
    {
        return sendingSomething();
    }

    boolean raiseSendResponse()
        throws Exception
    {
        return sendingSomething();
    }

    private boolean sendingSomething()
        throws Exception
    {
        return checkForLiveness();
    }

    /**
     * Builds completion args from the request context and this stream, and invokes the handler if
     * one is set. Complete follows success, or failure once no further server remains; nothing is
     * raised when the stream is closed during failure handling.
     */
    private void raiseServerAllocateComplete(ICEServerAllocateArgs serverAllocateArgs)
    {
        if (serverAllocateArgs.getOnComplete() != null)
        {
            ICEServerAllocateCompleteArgs completeArgs = new ICEServerAllocateCompleteArgs();
            completeArgs.setServerAddress(serverAllocateArgs.getServerAddress());
            completeArgs.setServerAddressIndex(serverAllocateArgs.getServerAddressIndex());
            completeArgs.setHostCandidate(serverAllocateArgs.getHostCandidate());
            completeArgs.setUsername(serverAllocateArgs.getUsername());
            completeArgs.setRealm(serverAllocateArgs.getRealm());
            completeArgs.setPassword(serverAllocateArgs.getPassword());
            completeArgs.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
            completeArgs.setMediaStream(this);
            serverAllocateArgs.getOnComplete().invoke(completeArgs);
        }
    }

    /**
     * Failure args carry the same context plus the exception, which wraps the last STUN error
     * under a message that names the server.
     */
    private void raiseServerAllocateFailure(ICEServerAllocateArgs serverAllocateArgs, Exception ex)
    {
        if (serverAllocateArgs.getOnFailure() != null)
        {
            ICEServerAllocateFailureArgs failureArgs = new ICEServerAllocateFailureArgs();
            failureArgs.setServerAddress(serverAllocateArgs.getServerAddress());
            failureArgs.setServerAddressIndex(serverAllocateArgs.getServerAddressIndex());
            failureArgs.setHostCandidate(serverAllocateArgs.getHostCandidate());
            failureArgs.setUsername(serverAllocateArgs.getUsername());
            failureArgs.setRealm(serverAllocateArgs.getRealm());
            failureArgs.setPassword(serverAllocateArgs.getPassword());
            failureArgs.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
            failureArgs.setMediaStream(this);
            failureArgs.setException(ex);
            serverAllocateArgs.getOnFailure().invoke(failureArgs);
        }
    }

    /**
     * Success args add the two candidates built from the TURN response; the handler in
     * discoverCandidates adds them unless they are redundant.
     */
    private void raiseServerAllocateSuccess(ICEServerAllocateArgs serverAllocateArgs, ICEServerReflexiveCandidate serverReflexiveCandidate, ICERelayedCandidate relayedCandidate)
    {
        if (serverAllocateArgs.getOnSuccess() != null)
        {
            ICEServerAllocateSuccessArgs successArgs = new ICEServerAllocateSuccessArgs();
            successArgs.setServerAddress(serverAllocateArgs.getServerAddress());
            successArgs.setServerAddressIndex(serverAllocateArgs.getServerAddressIndex());
            successArgs.setHostCandidate(serverAllocateArgs.getHostCandidate());
            successArgs.setUsername(serverAllocateArgs.getUsername());
            successArgs.setRealm(serverAllocateArgs.getRealm());
            successArgs.setPassword(serverAllocateArgs.getPassword());
            successArgs.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
            successArgs.setMediaStream(this);
            successArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
            successArgs.setRelayedCandidate(relayedCandidate);
            serverAllocateArgs.getOnSuccess().invoke(successArgs);
        }
    }

    /**
     * Bind events mirror the allocate ones but carry no credentials, because a binding request
     * here has no username, realm or message integrity.
     */
    private void raiseServerBindComplete(ICEServerBindArgs serverBindArgs)
    {
        if (serverBindArgs.getOnComplete() != null)
        {
            ICEServerBindCompleteArgs completeArgs = new ICEServerBindCompleteArgs();
            completeArgs.setServerAddress(serverBindArgs.getServerAddress());
            completeArgs.setServerAddressIndex(serverBindArgs.getServerAddressIndex());
            completeArgs.setHostCandidate(serverBindArgs.getHostCandidate());
            completeArgs.setDynamicProperties(serverBindArgs.getDynamicProperties());
            completeArgs.setMediaStream(this);
            serverBindArgs.getOnComplete().invoke(completeArgs);
        }
    }

    private void raiseServerBindFailure(ICEServerBindArgs serverBindArgs, Exception ex)
    {
        if (serverBindArgs.getOnFailure() != null)
        {
            ICEServerBindFailureArgs failureArgs = new ICEServerBindFailureArgs();
            failureArgs.setServerAddress(serverBindArgs.getServerAddress());
            failureArgs.setServerAddressIndex(serverBindArgs.getServerAddressIndex());
            failureArgs.setHostCandidate(serverBindArgs.getHostCandidate());
            failureArgs.setDynamicProperties(serverBindArgs.getDynamicProperties());
            failureArgs.setMediaStream(this);
            failureArgs.setException(ex);
            serverBindArgs.getOnFailure().invoke(failureArgs);
        }
    }

    private void raiseServerBindSuccess(ICEServerBindArgs serverBindArgs, ICEServerReflexiveCandidate serverReflexiveCandidate)
    {
        if (serverBindArgs.getOnSuccess() != null)
        {
            ICEServerBindSuccessArgs successArgs = new ICEServerBindSuccessArgs();
            successArgs.setServerAddress(serverBindArgs.getServerAddress());
            successArgs.setServerAddressIndex(serverBindArgs.getServerAddressIndex());
            successArgs.setHostCandidate(serverBindArgs.getHostCandidate());
            successArgs.setDynamicProperties(serverBindArgs.getDynamicProperties());
            successArgs.setMediaStream(this);
            successArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
            serverBindArgs.getOnSuccess().invoke(successArgs);
        }
    }

    /**
     * Starts an allocate chain at attempt 0 with no nonce and the configured realm. The first
     * request therefore carries no message integrity, and a server that demands long-term
     * credentials answers with an unauthorized error carrying its nonce and realm, which
     * serverAllocateFailure uses to retry.
     */
    private void serverAllocate(ICEServerAllocateArgs e)
        throws Exception
    {
        serverAllocate(e, 0, null, e.getRealm());
    }

    private void serverAllocate(ICEServerAllocateArgs e, int attempt, String nonce, String realm)
        throws Exception
    {
        STUNAllocateRequest request = new STUNAllocateRequest();
        request.setRequestedTransport(new STUNRequestedTransportAttribute());
        request.setEvenPort(new STUNEvenPortAttribute(false));
        // The username goes out on every attempt, including the first one, which has no realm,
        // nonce or integrity.
        request.setUsername(new STUNUsernameAttribute(e.getUsername()));

        boolean hasRealm = false;

        if (!fm.StringExtensions.isNullOrEmpty(realm))
        {
            hasRealm = true;
            request.setRealm(new STUNRealmAttribute(realm));
        }

        boolean hasNonce = false;

        if (!fm.StringExtensions.isNullOrEmpty(nonce))
        {
            hasNonce = true;
            request.setNonce(new STUNNonceAttribute(nonce));
        }

        // long-term credentials need both realm and nonce
        if (hasRealm && hasNonce)
        {
            // The key uses the realm that is being sent, which after a challenge is the server's
            // realm rather than the configured one; with a realm but no nonce the request goes out
            // unsigned.
            request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(e.getUsername(), realm, e.getPassword())));
        }

        ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, e.getServerAddress());
        sendRequestArgs.setAttempt(attempt);
        // Seven attempts per server. serverAllocateFailure compares the attempt counter against
        // this limit before retrying, and once the limit is reached it moves on to the next server
        // address.
        sendRequestArgs.setMaxAttempts(7);
        // Exceptions in the callback are swallowed, so a failure while handling one response
        // cannot propagate into the message broker.
        sendRequestArgs.setOnSuccess(new fm.SingleAction<ICESendRequestSuccessArgs>(){public void invoke(final ICESendRequestSuccessArgs p)
        {
            try
            {
                serverAllocateSuccess(p);
            }catch(Exception __ex){}
        }});
        sendRequestArgs.setOnFailure(new fm.SingleAction<ICESendRequestFailureArgs>(){public void invoke(final ICESendRequestFailureArgs p)
        {
            try
            {
                serverAllocateFailure(p);
            }catch(Exception __ex){}
        }});
        // The allocate args travel on the request under a fixed key, so the success and failure
        // handlers get back the same object, including any server address or index changes made by
        // earlier retries.
        sendRequestArgs.setDynamicValue(_serverAllocateArgsKey, e);
        // Sent from the host candidate's own broker, so the mapped and relayed addresses in the
        // response belong to that candidate's socket.
        e.getHostCandidate().getMessageBroker().sendRequest(sendRequestArgs);
    }

    private void serverAllocateFailure(ICESendRequestFailureArgs e)
        throws Exception
    {
        // The recovered args are the same instance that was passed to serverAllocate, so the
        // failover below changes the object the original caller holds.
        ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)e.getDynamicValue(_serverAllocateArgsKey);

        // Once the stream is closed, failures are dropped entirely and neither failure nor
        // complete is raised.
        if (!getClosed())
        {
            // Example: once retries have pushed the counter to seven, the next failure lands here;
            // if the server list has another entry the chain restarts there at attempt 0,
            // otherwise failure and then complete are raised.
            if (e.getAttempt() >= e.getMaxAttempts())
            {
                String message = fm.StringExtensions.format("TURN allocate request to {0} failed after several attempts. {1}", serverAllocateArgs.getServerAddress().toString(), e.getException().getMessage());
                fm.Log.error(message);

                if (!serverAllocateNext(serverAllocateArgs))
                {
                    raiseServerAllocateFailure(serverAllocateArgs, new Exception(message, e.getException()));
                    raiseServerAllocateComplete(serverAllocateArgs);
                }
            }
            else
            {
                // Nonce and realm default to what the failed request carried, so a retry after a
                // server error or try-alternate keeps the credentials already negotiated.
                String nonce = null;
                String realm = null;

                STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
                if (nonceAttribute != null)
                {
                    nonce = nonceAttribute.getValue();
                }

                STUNRealmAttribute realmAttribute = e.getRequest().getRealm();
                if (realmAttribute != null)
                {
                    realm = realmAttribute.getValue();
                }

                boolean reattempt = false;
                boolean staleNonce = e.getException() instanceof STUNStaleNonceException;
                boolean tryAlternate = e.getException() instanceof STUNTryAlternateException;
                boolean serverError = e.getException() instanceof STUNServerErrorException;
                boolean unauthorized = e.getException() instanceof STUNUnauthorizedException;

                // Only these four errors retry the same chain. Any other error, including an
                // allocation mismatch (which is logged first), falls through to the failover
                // branch below.
                if (staleNonce || tryAlternate || serverError || unauthorized)
                {
                    reattempt = true;
                }
                else if (e.getException() instanceof STUNAllocationMismatchException)
                {
                    if (fm.Log.getIsWarnEnabled())
                    {
                        fm.Log.warnFormat("Allocation mismatch originating from {0} for {1} stream. {2}", new String[] { serverAllocateArgs.getHostCandidate().toString(), getSdpMediaType(), e.getException().getMessage() });
                    }
                }

                if (reattempt)
                {
                    int attempt = e.getAttempt();

                    // Stale-nonce and unauthorized errors replace the nonce and realm only with
                    // values the server sent and keep the old ones otherwise; having both turns on
                    // message integrity for the next request.
                    if (staleNonce)
                    {
                        STUNStaleNonceException snex = (STUNStaleNonceException)e.getException();
                        if (snex.getNonce() != null)
                        {
                            nonce = snex.getNonce().getValue();
                        }
                        if (snex.getRealm() != null)
                        {
                            realm = snex.getRealm().getValue();
                        }
                    }
                    else if (tryAlternate)
                    {
                        STUNTryAlternateException taex = (STUNTryAlternateException)e.getException();
                        // Try-alternate points this chain at the server named in the error but
                        // leaves the server index unchanged, so a later failover still continues
                        // from the original list position.
                        serverAllocateArgs.setServerAddress(new TransportAddress(taex.getAlternateServer().getIPAddress(), taex.getAlternateServer().getPort()));
                    }
                    else if (unauthorized)
                    {
                        STUNUnauthorizedException uex = (STUNUnauthorizedException)e.getException();
                        if (uex.getNonce() != null)
                        {
                            nonce = uex.getNonce().getValue();
                        }
                        if (uex.getRealm() != null)
                        {
                            realm = uex.getRealm().getValue();
                        }
                    }

                    // Every reattempt counts against the seven-attempt limit, whatever its reason.
                    attempt++;

                    // Pauses 20 ms on the callback thread before sending again.
                    fm.ManagedThread.sleep(20);

                    // The retry's outcome does not come back as a return value; it arrives as a
                    // new success or failure callback.
                    serverAllocate(serverAllocateArgs, attempt, nonce, realm);
                }
                else
                {
                    // Unrecognized errors do not retry this server at all; the chain moves
                    // straight to the next server address.
                    String message = fm.StringExtensions.format("TURN allocate request to {0} failed: {1}", serverAllocateArgs.getServerAddress().toString(), e.getException().getMessage());
                    fm.Log.error(message);

                    if (!serverAllocateNext(serverAllocateArgs))
                    {
                        raiseServerAllocateFailure(serverAllocateArgs, new Exception(message, e.getException()));
                        raiseServerAllocateComplete(serverAllocateArgs);
                    }
                }
            }
        }
    }

    /**
     * Moves on to the next configured server by index, resetting the attempt count, the nonce and
     * the realm to the caller's configured realm. Example: with three servers and index 1, index 2
     * is tried; at index 2 it returns false and the caller raises failure and complete.
     */
    private boolean serverAllocateNext(ICEServerAllocateArgs serverAllocateArgs)
        throws Exception
    {
        int next = serverAllocateArgs.getServerAddressIndex() + 1;

        if (next < fm.ArrayExtensions.getLength(getServerAddresses()))
        {
            serverAllocateArgs.setServerAddress(getServerAddresses()[next]);
            serverAllocateArgs.setServerAddressIndex(next);
            serverAllocate(serverAllocateArgs);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Handles a successful allocate response: it checks where the response came from, then builds
     * a server-reflexive and a relayed candidate from that single response.
     */
    private void serverAllocateSuccess(ICESendRequestSuccessArgs e)
        throws Exception
    {
        // Discarded packets are the ones the broker counted while waiting for this response; they
        // are only reported here.
        if (e.getDiscardedPacketCount() > 0 && fm.Log.getIsWarnEnabled())
        {
            fm.Log.warnFormat("{0} packets discarded while allocating for {1} stream.", new String[] { fm.IntegerExtensions.toString(e.getDiscardedPacketCount()), getSdpMediaType() });
        }

        ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)e.getDynamicValue(_serverAllocateArgsKey);

        // A response from any address other than the targeted server is treated like a failure and
        // triggers failover, so it never produces candidates.
        if (!e.getRemoteAddress().equals(serverAllocateArgs.getServerAddress()))
        {
            String message = fm.StringExtensions.format("TURN allocate response source {0} does not match targeted endpoint {1}.", e.getRemoteAddress().toString(), serverAllocateArgs.getServerAddress().toString());
            fm.Log.error(message);

            if (!serverAllocateNext(serverAllocateArgs))
            {
                raiseServerAllocateFailure(serverAllocateArgs, new Exception(message));
                raiseServerAllocateComplete(serverAllocateArgs);
            }
        }
        else
        {
            // Nonce and realm are read from the request that succeeded, because those are the
            // credentials the relayed candidate keeps for later TURN use.
            STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();

            STUNRealmAttribute realmAttribute = e.getRequest().getRealm();

            STUNLifetimeAttribute lifetimeAttribute = e.getResponse().getLifetime();

            ICEHostCandidate hostCandidate = serverAllocateArgs.getHostCandidate();

            STUNXorMappedAddressAttribute xorMappedAddressAttribute = e.getResponse().getXorMappedAddress();

            STUNXorRelayedAddressAttribute xorRelayedAddressAttribute = e.getResponse().getXorRelayedAddress();

            if (TransportAddress.isAny(xorRelayedAddressAttribute.getIPAddress()))
            {
                xorRelayedAddressAttribute.setIPAddress(serverAllocateArgs.getServerAddress().getIPAddress());
            }

            ICEServerReflexiveCandidate srflxCandidate = new ICEServerReflexiveCandidate(
                xorMappedAddressAttribute.getIPAddress(),
                xorMappedAddressAttribute.getPort(),
                hostCandidate.getComponent(),
                hostCandidate,
                serverAllocateArgs.getServerAddress());

            // The relayed candidate keeps the reflexive address as its related address, along with
            // the server, lifetime and credentials. The realm falls back to the configured one,
            // and the nonce to an empty string, when the request carried none.
            ICERelayedCandidate relayedCandidate = new ICERelayedCandidate(
                xorRelayedAddressAttribute.getIPAddress(),
                xorRelayedAddressAttribute.getPort(),
                hostCandidate.getComponent(),
                hostCandidate,
                new TransportAddress(xorMappedAddressAttribute.getIPAddress(), xorMappedAddressAttribute.getPort()),
                serverAllocateArgs.getServerAddress(),
                lifetimeAttribute.getLifetime(),
                serverAllocateArgs.getUsername(),
                (realmAttribute == null ? serverAllocateArgs.getRealm() : realmAttribute.getValue()),
                serverAllocateArgs.getPassword(),
                (nonceAttribute == null ? fm.StringExtensions.empty : nonceAttribute.getValue()));

            // Success comes before complete, matching the order on the failure paths.
            raiseServerAllocateSuccess(serverAllocateArgs, srflxCandidate, relayedCandidate);
            raiseServerAllocateComplete(serverAllocateArgs);
        }
    }

    /**
     * Starts a binding chain at attempt 0 with no nonce.
     */
    private void serverBind(ICEServerBindArgs serverBindArgs)
        throws Exception
    {
        serverBind(serverBindArgs, 0, null);
    }

    private void serverBind(ICEServerBindArgs serverBindArgs, int attempt, String nonce)
        throws Exception
    {
        STUNBindingRequest request = new STUNBindingRequest();

        // A nonce is attached only after a stale-nonce error has supplied one; binding requests
        // here never carry a username or integrity.
        if (!fm.StringExtensions.isNullOrEmpty(nonce))
        {
            request.setNonce(new STUNNonceAttribute(nonce));
        }

        ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, serverBindArgs.getServerAddress());
        sendRequestArgs.setAttempt(attempt);
        sendRequestArgs.setMaxAttempts(7);
        sendRequestArgs.setOnSuccess(new fm.SingleAction<ICESendRequestSuccessArgs>(){public void invoke(final ICESendRequestSuccessArgs p)
        {
            try
            {
                serverBindSuccess(p);
            }catch(Exception __ex){}
        }});
        sendRequestArgs.setOnFailure(new fm.SingleAction<ICESendRequestFailureArgs>(){public void invoke(final ICESendRequestFailureArgs p)
        {
            try
            {
                serverBindFailure(p);
            }catch(Exception __ex){}
        }});
        // Kept under a key separate from the allocate args, so each handler gets back its own
        // context type.
        sendRequestArgs.setDynamicValue(_serverBindArgsKey, serverBindArgs);
        serverBindArgs.getHostCandidate().getMessageBroker().sendRequest(sendRequestArgs);
    }

    private void serverBindFailure(ICESendRequestFailureArgs e)
        throws Exception
    {
        ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)e.getDynamicValue(_serverBindArgsKey);

        if (!getClosed())
        {
            // The same seven-attempt limit as for allocate, followed by failover or the final
            // failure and complete events.
            if (e.getAttempt() >= e.getMaxAttempts())
            {
                String message = fm.StringExtensions.format("STUN bind request to {0} failed after several attempts. {1}", serverBindArgs.getServerAddress().toString(), e.getException().getMessage());
                fm.Log.error(message);

                if (!serverBindNext(serverBindArgs))
                {
                    raiseServerBindFailure(serverBindArgs, new Exception(message, e.getException()));
                    raiseServerBindComplete(serverBindArgs);
                }
            }
            else
            {
                String nonce = null;

                STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
                if(nonceAttribute != null) {
                  nonce = nonceAttribute.getValue();
                }

                boolean staleNonce = e.getException() instanceof STUNStaleNonceException;
                boolean tryAlternate = e.getException() instanceof STUNTryAlternateException;
                boolean serverError = e.getException() instanceof STUNServerErrorException;

                // Unlike allocate, an unauthorized error is not retried for binding, and only
                // server errors advance the attempt counter; stale nonce and try-alternate resend
                // with the same count.
                if (staleNonce || tryAlternate || serverError)
                {
                    int attempt = e.getAttempt();

                    if (staleNonce)
                    {
                        STUNStaleNonceException snex = (STUNStaleNonceException)e.getException();
                        // The nonce from the stale-nonce error replaces the one the failed request
                        // carried.
                        nonce = snex.getNonce().getValue();
                    }
                    else if (tryAlternate)
                    {
                        STUNTryAlternateException taex = (STUNTryAlternateException)e.getException();
                        // Redirects to the alternate server without touching the index, as on the
                        // allocate path.
                        serverBindArgs.setServerAddress(new TransportAddress(taex.getAlternateServer().getIPAddress(), taex.getAlternateServer().getPort()));
                    }
                    else
                    {
                        attempt++;
                    }

                    // A 20 ms pause on the callback thread before the resend.
                    fm.ManagedThread.sleep(20);

                    serverBind(serverBindArgs, attempt, nonce);
                }
                else
                {
                    // Any other error gives up on this server and moves to the next one.
                    String message = fm.StringExtensions.format("STUN bind request to {0} failed: {1}", serverBindArgs.getServerAddress().toString(), e.getException().getMessage());
                    fm.Log.error(message);

                    if (!serverBindNext(serverBindArgs))
                    {
                        raiseServerBindFailure(serverBindArgs, new Exception(message, e.getException()));
                        raiseServerBindComplete(serverBindArgs);
                    }
                }
            }
        }
    }

    /**
     * Mirrors serverAllocateNext for bindings: the next server index is tried from attempt 0, or
     * false is returned when the list is used up.
     */
    private boolean serverBindNext(ICEServerBindArgs serverBindArgs)
        throws Exception
    {
        int next = serverBindArgs.getServerAddressIndex() + 1;

        if (next < fm.ArrayExtensions.getLength(getServerAddresses()))
        {
            serverBindArgs.setServerAddress(getServerAddresses()[next]);
            serverBindArgs.setServerAddressIndex(next);
            serverBind(serverBindArgs);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Handles a successful binding response by building one server-reflexive candidate, after
     * checking that the response came from the targeted server.
     */
    private void serverBindSuccess(ICESendRequestSuccessArgs e)
        throws Exception
    {
        if (e.getDiscardedPacketCount() > 0 && fm.Log.getIsWarnEnabled())
        {
            fm.Log.warnFormat("{0} packets discarded while binding for {1} stream.", new String[] { fm.IntegerExtensions.toString(e.getDiscardedPacketCount()), getSdpMediaType() });
        }

        ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)e.getDynamicValue(_serverBindArgsKey);

        // Responses from an unexpected source are rejected and handled as a failure of this
        // server.
        if (!e.getRemoteAddress().equals(serverBindArgs.getServerAddress()))
        {
            String message = fm.StringExtensions.format("STUN bind response source {0} does not match targeted endpoint {1}.", e.getRemoteAddress().toString(), serverBindArgs.getServerAddress().toString());
            fm.Log.error(message);

            if (!serverBindNext(serverBindArgs))
            {
                raiseServerBindFailure(serverBindArgs, new Exception(message));
                raiseServerBindComplete(serverBindArgs);
            }
        }
        else
        {
            // Prefers XOR-MAPPED-ADDRESS and falls back to MAPPED-ADDRESS; if neither is present,
            // the candidate is still built with a null address and port 0.
            String address = null;
            int port = 0;

            ICEHostCandidate hostCandidate = serverBindArgs.getHostCandidate();

            STUNXorMappedAddressAttribute xorMappedAddressAttribute = e.getResponse().getXorMappedAddress();
            if(xorMappedAddressAttribute != null) {
                address = xorMappedAddressAttribute.getIPAddress();
                port = xorMappedAddressAttribute.getPort();
            }
            else
            {
                STUNMappedAddressAttribute mappedAddressAttribute = e.getResponse().getMappedAddress();
                if(mappedAddressAttribute != null)
                {
                    address = mappedAddressAttribute.getIPAddress();
                    port = mappedAddressAttribute.getPort();
                }
            }

            // The reflexive candidate takes the host candidate's component and records the host
            // candidate and the server it was learned from.
            ICEServerReflexiveCandidate candidate = new ICEServerReflexiveCandidate(
                address,
                port,
                hostCandidate.getComponent(),
                hostCandidate,
                serverBindArgs.getServerAddress());

            raiseServerBindSuccess(serverBindArgs, candidate);
            raiseServerBindComplete(serverBindArgs);
        }
    }

    /// <summary>
    /// Gets the set of server addresses used by this stream to gather reflexive and relayed candidates.
    /// </summary>
    public TransportAddress[] getServerAddresses(){return _serverAddresses;}
    /**
     * Server addresses in order of use: discoverCandidates starts at index 0 and failover walks
     * forward, so the order decides which server is tried first.
     */
    private TransportAddress[] _serverAddresses;
    private void setServerAddresses(TransportAddress[] value){_serverAddresses = value;}
    /**
     * Each key names where serverAllocate or serverBind stores its context on the request args and
     * where the handlers read it back, so the two keys must stay distinct.
     */
    private String _serverAllocateArgsKey = "fm.icelink.icemediastream.serverallocateargs";
    private String _serverBindArgsKey = "fm.icelink.icemediastream.serverbindArgs";

    /**
     * addRemoteCandidate, addCandidate, gatherHostCandidates, toSDPMediaDescription and doDtls
     * call methods on the agent directly, so it must be set before they run; the raise helpers
     * instead skip when it is null.
     */
    private ICEAgent _agent;
    ICEAgent getAgent(){return _agent;}
    void setAgent(ICEAgent value){_agent = value;}

    // smart candidate selection

    private volatile boolean _activeCandidateLocked = false;
    /**
     * Lock for choosing and locking the active pair; the volatile flag above lets
     * getActiveCandidatePair skip the lock once the pair is fixed.
     */
    private Object _activeCandidateLock = new Object();
    /**
     * Cached pair, meaningful only after lockActiveCandidatePair; before that it stays null and
     * each read chooses again.
     */
    private ICECandidatePair __activeCandidatePair = null;

    /// <summary>
    /// Gets the active candidate pair.
    /// This is the candidate pair used to send and receive all data.
    /// </summary>
    public ICECandidatePair getActiveCandidatePair(){
        // Double-checked read: until the pair is locked, every call chooses the best nominated
        // pair again under the lock; once locked, the cached pair is returned without locking. The
        // cached pair is written before the volatile flag is set, so a reader that sees the flag
        // also sees the pair.
        if (!_activeCandidateLocked)
        {
            synchronized (_activeCandidateLock)
            {
                if (!_activeCandidateLocked)
                {
                    return selectActiveCandidatePair();
                }
            }
        }
        return __activeCandidatePair;
    }

    private void setCheckList(ICECheckList value){_checkList = value;}

    /// <summary>
    /// Gets the list of activated candidate pairs to check.
    /// </summary>
    public ICECheckList getCheckList(){return _checkList;}
    /**
     * Pairs to check; addCandidate and addRemoteCandidate append new pairs here, whereas this
     * class only reads the valid list.
     */
    private ICECheckList _checkList;

    /// <summary>
    /// Gets or sets a value indicating whether this stream is disabled.
    /// </summary>
    public boolean getDisabled(){return _disabled;}
    /**
     * Here it only affects SDP: a disabled stream is written with port 0, and
     * fromSDPMediaDescription sets it when a received port is 0.
     */
    public void setDisabled(boolean value){_disabled = value;}
    private boolean _disabled;

    private boolean __closed;

    public boolean getClosed(){return __closed;}

    /**
     * Whatever value is passed, any existing DTLS client or server is marked closed.
     */
    public void setClosed(boolean value){
	    __closed = value;
        if (__dtlsClient != null)
        {
            __dtlsClient.setClosed(true);
        }
        if (__dtlsServer != null)
        {
            __dtlsServer.setClosed(true);
        }
    }

    /**
     * Supported modes; the constructor gives a new stream at least one, and doDtls appends the
     * mode negotiated by the handshake.
     */
    private ArrayList<EncryptionMode> __encryptionModes = new ArrayList<EncryptionMode>();

    /// <summary>
    /// The encryption modes supported by the stream (e.g., AES_CM_128_HMAC_SHA1_32bit, NULL_HMAC_SHA1_80bit).
    /// </summary>
    public EncryptionMode[] getEncryptionModes(){return __encryptionModes.toArray(new EncryptionMode[0]);}

    /**
     * The role declared by this side: Active makes it the DTLS client, Passive the server, and
     * Default leaves the choice to the peer's role and the ICE role.
     */
    private EncryptionRole __encryptionRole;

    /// <summary>
    /// Gets the desired encryption role of this stream.
    /// </summary>
    public EncryptionRole getEncryptionRole(){return __encryptionRole;}

    /**
     * SDES crypto attributes, either generated by initializeEncryption or taken from a parsed
     * description; they are written into SDP only when the ICE role is controlling or there is no
     * fingerprint.
     */
    private ArrayList<SDPCryptoAttribute> __cryptoAttributes = new ArrayList<SDPCryptoAttribute>();

    public SDPCryptoAttribute[] getCryptoAttributes(){return __cryptoAttributes.toArray(new SDPCryptoAttribute[0]);}
    private void setCryptoAttributes(ArrayList<SDPCryptoAttribute> value){__cryptoAttributes = value;}

    private void setIndex(int value){_index = value;}

    /// <summary>
    /// Gets the index of the stream in the ICE stream set.
    /// </summary>
    public int getIndex(){return _index;}
    private int _index;

    private Encryptor _encryptor = null;

    /**
     * The sequence starts at a random value offset by 512; sendRTP advances it for each packet and
     * wraps it to 0 after 65535.
     */
    private int _rtpSequenceNumber = fm.LockedRandomizer.next(64512) + 512;

    /**
     * Timestamp of the last RTP packet sent. Sender reports built by sendRTCP and sendBye carry
     * it; it is 0 until the first RTP packet goes out.
     */
    private long _rtpLastTimestamp = 0;

    /**
     * Linear search that returns the first format with the given payload type, or null when none
     * matches; processRTPPacket passes that null on to the agent.
     */
    private ICEMediaFormat getMediaFormatFromPayloadType(byte payloadType)
    {
        for (ICEMediaFormat format : getMediaFormats())
        {
            if (format.getRtpPayloadType() == payloadType)
            {
                return format;
            }
        }

        return null;
    }

    int _jitterBufferDelay = 0;

    /// <summary>
    /// The maximum number of packets queued by each UDP socket of this stream.
    /// </summary>
    int _maxQueuedPackets = -1;

    /**
     * Ticks are 100-nanosecond units, as the millisecond log's division by 10,000 shows, so
     * 150,000,000 ticks of silence pass before a locked stream counts as dead.
     */
    private long _maxTickDifference = (long)(150000000); // 15 seconds

    /**
     * Bounds of the host port range; gatherHostCandidates halves both so that only even ports are
     * drawn.
     */
    int _rtpPortMin = -1;

    int _rtpPortMax = -1;

    /**
     * Guards against nested liveness checks; checkForLiveness sets it on entry and clears it in
     * its finally block.
     */
    private boolean _checkingForLiveness = false;
    /**
     * Counts the keep-alive stops still pending during close; close sets it and
     * closeStopKeepAliveComplete decrements it under _closeLock.
     */
    private int _closeRemaining = 0;
    private Object _closeLock = new Object();

    /// <summary>
    /// Initializes a new instance of the <see cref="ICEMediaStream" /> class.
    /// </summary>
    /// <param name="serverAddresses">The STUN/TURN server addresses used by this stream to gather reflexive and relayed candidates.</param>
    /// <param name="mediaFormats">The payload formats supported.</param>
    /// <param name="sdpMediaType">Type of the SDP media.</param>
    /// <param name="encryptionModes">The encryption modes supported.</param>
    /// <param name="encryptionRole">The desired encryption role of this stream.</param>
    /// <param name="offerDtls">Whether this stream offers DTLS.</param>
    /// <param name="index">The index of the stream in the ICE stream set.</param>
    public ICEMediaStream(TransportAddress[] serverAddresses, ICEMediaFormat[] mediaFormats, String sdpMediaType, EncryptionMode[] encryptionModes, EncryptionRole encryptionRole, boolean offerDtls, int index)
        throws Exception
    {
        // ensure arguments
        if (serverAddresses == null)
        {
            throw new Exception("serverAddresses cannot be null.");
        }
        if (mediaFormats == null)
        {
            throw new Exception("mediaFormats cannot be null.");
        }
        if (sdpMediaType == null)
        {
            throw new Exception("sdpMediaType cannot be null.");
        }

        // offer DTLS only if every encryption mode is the default one
        if (offerDtls)
        {
            // Example: modes [Default, Aes128Weak] with offerDtls true end with offerDtls false,
            // while an empty mode array leaves it true and Default is added below.
            for (EncryptionMode encryptionMode : encryptionModes)
            {
                if (encryptionMode != EncryptionMode.Default)
                {
                    offerDtls = false;
                }
            }
        }

        // assign members
        this.setServerAddresses(serverAddresses);
        setSdpMediaType(sdpMediaType);
        setIndex(index);
        fm.ArrayListExtensions.addRange(__encryptionModes, encryptionModes);
        __encryptionRole = encryptionRole;
        __offerDtls = offerDtls;
        fm.ArrayListExtensions.addRange(__mediaFormats, mediaFormats);

        // add default encryption mode
        if (fm.ArrayListExtensions.getCount(__encryptionModes) == 0)
        {
            // A new stream therefore always starts with at least one mode; an empty input becomes
            // [Default].
            __encryptionModes.add(EncryptionMode.Default);
        }

        // setup component
        this.setComponent(new ICEComponent(1, this));
        // The check list and the valid list start empty; pairs arrive later through addCandidate
        // and addRemoteCandidate.
        this.setCheckList(new ICECheckList());
        this.setValidList(new ICEValidList());
    }

    private ICEValidList _validList;

    /// <summary>
    /// The list of valid candidate pairs.
    /// </summary>
    public ICEValidList getValidList(){return _validList;}
    private void setValidList(ICEValidList value){_validList = value;}

    /// <summary>
    /// Adds the remote candidate to the component and its candidate pairs to the check list.
    /// </summary>
    /// <param name="remoteCandidate">The remote candidate to add.</param>
    public void addRemoteCandidate(ICECandidate remoteCandidate)
    {
        // Pairing needs the agent's role, so the agent must be set; every pair returned is
        // appended to the check list.
        ICECandidatePair[] candidatePairs = getComponent().addRemoteCandidate(remoteCandidate, getAgent().getRole());

        for (ICECandidatePair p : candidatePairs)
        {
            getCheckList().addCandidatePair(p);
        }
    }

    public void addCandidate(ICECandidate candidate)
    {
        ICECandidatePair[] candidatePairs = null;

        // The component returns its new pairs through the holder and reports through its boolean
        // result whether it accepted the candidate; pairs are added only in that case.
        Holder<ICECandidatePair[]> holder = new Holder<ICECandidatePair[]>(candidatePairs);
        if (getComponent().addCandidate(candidate, getAgent(), holder))
        {
            candidatePairs = holder.getValue();
            for (ICECandidatePair p : candidatePairs)
            {
                getCheckList().addCandidatePair(p);
            }
        }
    }

    /**
     * offerDtls records whether this description advertises DTLS, and useDtls whether
     * initializeEncryption set DTLS up; setRemoteFingerprintAttribute clears useDtls when the peer
     * gives no fingerprint.
     */
    public boolean getOfferDtls()
    {
        return __offerDtls;
    }

    public boolean getUseDtls()
    {
        return __useDtls;
    }

    /**
     * The state moves from Inactive to Running in startDtls, and then to Finished or Failed in
     * doDtls.
     */
    public ICEDtlsState getDtlsState()
    {
        return __dtlsState;
    }

    /// <summary>
    /// Gathers host candidates for the local addresses and requests reflexive and relayed candidates.
    /// </summary>
    /// <param name="localAddresses">The local addresses of the ICE agent.</param>
    /// <param name="turnUsername">The username for any gathered TURN servers.</param>
    /// <param name="turnRealm">The realm of any gathered TURN servers.</param>
    /// <param name="turnPassword">The password for any gathered TURN servers.</param>
    public void discoverCandidates(ICELocalAddress[] localAddresses, String turnUsername,
                                   String turnRealm, String turnPassword)
        throws Exception, TLSFatalAlert
    {
        ArrayList<ICEHostCandidate> hostCandidates = new ArrayList<ICEHostCandidate>();

        for (ICELocalAddress localAddress : localAddresses)
        {
            try
            {
                // A local address that fails is logged and skipped, so discovery goes on with the
                // rest; each address that succeeds contributes one host candidate.
                fm.ArrayListExtensions.addRange(hostCandidates, gatherHostCandidates(localAddress));
            }
            catch (Exception ex)
            {
                fm.Log.warn(fm.StringExtensions.format("Could not gather host candidates from {0}.", localAddress.toString()), ex);
            }
        }

        // assign local preferences based on speed
        assignLocalPreferencesToHostCandidates(hostCandidates.toArray(new ICEHostCandidate[0]));

        // step 1: add host candidates
        for (ICEHostCandidate hostCandidate : hostCandidates)
        {
            // All host candidates are added before any is announced, so the component holds every
            // host candidate before the first local-candidate event is raised.
            addCandidate(hostCandidate);
        }

        // step 2: raise local candidates
        for (ICEHostCandidate hostCandidate : hostCandidates)
        {
            raiseLocalCandidate(hostCandidate);
        }

        // step 3: gather srflx and relay candidates
        for (ICEHostCandidate hostCandidate : hostCandidates)
        {
            // start listening
            hostCandidate.getMessageBroker().startListening();

            // bind to the first server address
            if (fm.ArrayExtensions.getLength(getServerAddresses()) > 0)
            {
                // server bind
                ICEServerBindArgs serverBindArgs = new ICEServerBindArgs(getServerAddresses()[0], hostCandidate);
                // Each host candidate starts both a binding and an allocation against the first
                // server. The binding yields only a reflexive candidate, the allocation a
                // reflexive and a relayed one, and a reflexive candidate with an equal redundancy
                // key is dropped.
                serverBindArgs.setOnSuccess(new fm.SingleAction<ICEServerBindSuccessArgs>(){public void invoke(final ICEServerBindSuccessArgs p)
                {
                    try
                    {
                        discoverCandidatesServerBindSuccess(p);
                    }catch(Exception __ex){}
                }});
                // No complete or failure handler is attached, so a failed binding or allocation is
                // only logged.
                serverBind(serverBindArgs);

                // server allocate
                ICEServerAllocateArgs serverAllocateArgs = new ICEServerAllocateArgs(getServerAddresses()[0], hostCandidate, turnUsername, turnRealm, turnPassword);
                serverAllocateArgs.setOnSuccess(new fm.SingleAction<ICEServerAllocateSuccessArgs>(){public void invoke(final ICEServerAllocateSuccessArgs p)
                {
                    try
                    {
                        discoverCandidatesServerAllocateSuccess(p);
                    }catch(Exception __ex){}
                }});
                serverAllocate(serverAllocateArgs);
            }
        }
    }

    /**
     * Each candidate from an allocation is added and announced only if no existing candidate
     * shares its redundancy key, so repeats of the same mapping add nothing.
     */
    private void discoverCandidatesServerAllocateSuccess(ICEServerAllocateSuccessArgs e)
        throws Exception
    {
        if (!isRedundant(e.getServerReflexiveCandidate()))
        {
            addCandidate(e.getServerReflexiveCandidate());
            raiseLocalCandidate(e.getServerReflexiveCandidate());
        }

        if (!isRedundant(e.getRelayedCandidate()))
        {
            addCandidate(e.getRelayedCandidate());
            raiseLocalCandidate(e.getRelayedCandidate());
        }
    }

    /**
     * The same redundancy rule as for allocations, applied to the binding's single reflexive
     * candidate.
     */
    private void discoverCandidatesServerBindSuccess(ICEServerBindSuccessArgs e)
        throws Exception
    {
        if (!isRedundant(e.getServerReflexiveCandidate()))
        {
            addCandidate(e.getServerReflexiveCandidate());
            raiseLocalCandidate(e.getServerReflexiveCandidate());
        }
    }

    /**
     * Shuts the stream down in order. It ends the DTLS connection and sends an RTCP BYE over the
     * still-active pair. It then stops keep-alives on every nominated pair, and only after the
     * last stop reports back does it close the host sockets and run the callback.
     */
    public void close(final String reason, CallbackState callbackState)
        throws Exception
    {
        if (__dtlsConnection != null)
        {
            __dtlsConnection.close();
            __dtlsConnection = null;
        }

        // send bye
        sendBye(reason);

        // Counts the nominated pairs; each finished keep-alive stop decrements the count, and the
        // last one closes the host candidates. Example: three nominated pairs give 3, and the
        // third completion closes the sockets.
        ICECandidatePair[] pairs = getNominatedCandidatePairs();

        _closeRemaining = fm.ArrayExtensions.getLength(pairs);

        if (_closeRemaining > 0)
        {
            // signal keep alive stops
            for (ICECandidatePair pair : pairs)
            {
                // closeStopKeepAliveComplete treats the state it receives as the caller's
                // CallbackState, which is passed here as the second argument.
                pair.stopKeepAlive(new CallbackState((new fm.SingleAction<Object>(){public void invoke(final Object p)
                {
                    try
                    {
                        closeStopKeepAliveComplete(p);
                    }catch(Exception __ex){}
                }}), callbackState));
            }
        }
        else
        {
            // close host candidates
            closeHostCandidates(callbackState);
        }
    }

    /**
     * Marks the stream closed first, so the failure handlers and DTLS endpoints stop reacting,
     * then closes each host candidate's real or virtual socket. Close errors are ignored per
     * candidate so one failure does not leave the others open, and the caller's callback runs last
     * if one was given.
     */
    private void closeHostCandidates(CallbackState callbackState)
    {
        this.setClosed(true);

        // close host candidates
        ICEHostCandidate[] hostCandidates = this.getComponent().getHostCandidates();
        for(ICEHostCandidate hostCandidate : hostCandidates)
        {
            try
            {
                if (hostCandidate.getSocket() != null)
                {
                    hostCandidate.getSocket().close();
                }
                else
                {
                    hostCandidate.getVirtualSocket().close();
                }
            }
            catch(Exception ex){}
        }

        if (callbackState != null)
        {
            callbackState.execute();
        }
    }

    /**
     * Runs once for each stopped keep-alive; only the call that brings the count to zero or below
     * goes on, outside the lock, to close the host candidates.
     */
    private void closeStopKeepAliveComplete(Object state)
    {
        synchronized (_closeLock)
        {
            _closeRemaining--;

            if (_closeRemaining > 0)
            {
                return;
            }
        }

        CallbackState callbackState = (CallbackState)state;

        closeHostCandidates(callbackState);
    }

    /// <summary>
    /// Locks the active candidate pair.
    /// </summary>
    public void lockActiveCandidatePair()
    {
        // The pair is chosen and the receive clock reset inside the lock, and the volatile flag is
        // set last. Resetting the clock gives the stream a full 15-second window before
        // checkForLiveness can declare it dead.
        synchronized (_activeCandidateLock)
        {
            __activeCandidatePair = selectActiveCandidatePair();
            _lastReceivedTicks = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow());
            _activeCandidateLocked = true;
        }

        fm.Log.debugFormat("Locked active candidate pair {0} for {1} stream.", new String[] { __activeCandidatePair.toString(), getSdpMediaType() });
    }

    /**
     * Picks the nominated pair with the highest priority; on ties the earlier pair in valid-list
     * order wins, because only a strictly greater priority replaces it. Example: priorities 5, 9,
     * 9 select the second pair. Returns null when nothing is nominated.
     */
    private ICECandidatePair selectActiveCandidatePair()
    {
        ICECandidatePair[] pairs = getNominatedCandidatePairs();

        if (fm.ArrayExtensions.getLength(pairs) == 0)
        {
            // no nominated pairs
            return null;
        }

        ICECandidatePair selectedCandidatePair = pairs[0];

        if (fm.ArrayExtensions.getLength(pairs) > 1)
        {
            for (int i = 1; i < fm.ArrayExtensions.getLength(pairs); i++)
            {
                ICECandidatePair pair = pairs[i];

                if (pair.getPriority() > selectedCandidatePair.getPriority())
                {
                    selectedCandidatePair = pair;
                }
            }
        }

        return selectedCandidatePair;
    }

    /**
     * Reports whether a send may go ahead. It returns true while another check is in progress or
     * no pair is locked. After locking, it raises the agent's dead-stream event and returns false
     * each time more than 15 s have passed since the last receive. Example: 16 s of silence is
     * 160,000,000 ticks and is logged as 16000 ms.
     */
    private boolean checkForLiveness()
        throws Exception
    {
        try
        {
            if (_checkingForLiveness)
            {
                return true;
            }

            _checkingForLiveness = true;

            if (!_activeCandidateLocked)
            {
                return true;
            }

            long diff = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow()) - _lastReceivedTicks;
            if (diff > _maxTickDifference)
            {
                if (fm.Log.getIsDebugEnabled())
                {
                    long ms = diff / (long)10000;
                    fm.Log.debug(fm.StringExtensions.format("Dead stream detected. {0}ms elapsed since last received packet.", fm.LongExtensions.toString(ms)));
                }

                if (getAgent() != null)
                {
                    getAgent().raiseDeadStream();
                }

                return false;
            }

            return true;

        }
        finally
        {
            _checkingForLiveness = false;
        }
    }

    /// <summary>
    /// Determines whether the specified candidate is redundant.
    /// </summary>
    /// <param name="candidate">The candidate.</param>
    /// <returns>
    /// 	<c>true</c> if the specified candidate is redundant; otherwise, <c>false</c>.
    /// </returns>
    private boolean isRedundant(ICECandidate candidate)
    {
        // Compares redundancy keys with null-safe equality against every candidate in the
        // component, host candidates included; the first match makes the candidate redundant.
        for (ICECandidate existingCandidate : getComponent().getCandidates())
        {
            if (existingCandidate.getRedundancyKey() == null ? candidate.getRedundancyKey() == null : existingCandidate.getRedundancyKey().equals(candidate.getRedundancyKey()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A BYE packet raises a peer-close event with the sender's reason, or a fixed message when it
     * has none; the whole compound, BYE included, is still forwarded to the agent afterwards.
     */
    private void processRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress)
        throws Exception
    {
        for (RTCPPacket packet : packets)
        {
            if (packet instanceof RTCPByePacket)
            {
                RTCPByePacket byePacket = (RTCPByePacket)packet;
                raisePeerClose(byePacket.getReasonForLeaving() != null ? byePacket.getReasonForLeaving() : "Received BYE packet.");
            }
        }

        if (getAgent() != null)
        {
            getAgent().raisePeerRTCPPackets(packets, localCandidate, remoteAddress, this);
        }
    }

    /**
     * Looks up the format for the packet's payload type and forwards the packet even when no
     * format matches, in which case the agent receives null.
     */
    private void processRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress)
    {
        if (getAgent() != null)
        {
            ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());

            getAgent().raisePeerRTPPacket(packet, localCandidate, remoteAddress, this, mediaFormat);
        }
    }

    /**
     * Binds one socket for a local address on a random even port in the configured range and wraps
     * it as a host candidate. It loops until a bind succeeds and remembers each failed port so it
     * is counted only once. When every even port in the range has failed, it throws.
     */
    private ICEHostCandidate[] gatherHostCandidates(ICELocalAddress localAddress)
        throws Exception, TLSFatalAlert
    {
        // Select an even port for RTP between rtpPortMin and rtpPortMax
        int port = 0;

        boolean portInUse = true;

        ArrayList<String> portsTried = new ArrayList<String>();

        ArrayList<ICEHostCandidate> hostCandidates = new ArrayList<ICEHostCandidate>();

        fm.UdpSocket socket = null;
        VirtualUdpSocket virtualSocket = null;

        // The UDP socket's address family follows the local address.
        boolean isIPv6Host = LocalNetwork.getAddressType(localAddress.getIPAddress()) == AddressType.IPv6;

        while (portInUse == true)
        {
            // Example: the range 10000–10010 draws from 5000 upward and doubles the result, and
            // the exhaustion check below counts (5005 + 1) − 5000 = 6 even ports. An odd minimum
            // such as 10001 still allows 10000, because halving rounds down.
            port = fm.LockedRandomizer.next(_rtpPortMin / 2, (_rtpPortMax / 2) + 1);

            // Select an even port for RTP and odd for RTCP
            port *= 2;

            // A repeated draw is skipped without binding, so duplicates never inflate the tried
            // count.
            if (portsTried.contains(fm.IntegerExtensions.toString(port)))
            {
                continue;
            }

            // When the agent supplies virtual adapters, sockets are virtual and the adapter IP
            // must equal the local address. If no adapter matches, gathering fails for this
            // address, which discoverCandidates logs and skips.
            if (getAgent().getVirtualAdapters() != null)
            {
                // use virtual socket
                // find the virtual adapter matching the local address
                VirtualAdapter virtualAdapter = null;

                for (VirtualAdapter a : getAgent().getVirtualAdapters())
                {
                    if (a.getIPAddress() == null ? localAddress.getIPAddress() == null : a.getIPAddress().equals(localAddress.getIPAddress()))
                    {
                        virtualAdapter = a;

                        break;
                    }
                }

                if (virtualAdapter == null)
                {
                    throw new Exception("Could not find matching virtual adapter.");
                }

                // The virtual path counts the port as free before binding; a bind exception
                // propagates instead of leading to another port.
                portInUse = false;

                virtualSocket = new VirtualUdpSocket(virtualAdapter);
                virtualSocket.bind(localAddress.getIPAddress(), port);
            }
            else
            {
                // use UDP socket
                socket = new fm.UdpSocket(isIPv6Host);
                // The queue limit is applied before binding.
                socket.setMaxQueuedPackets(_maxQueuedPackets);

                try
                {
                    // bind reports an occupied port through the holder rather than by throwing;
                    // any exception is also treated as an occupied port, so the loop tries another
                    // one.
                    fm.BooleanHolder portInUseHolder = new fm.BooleanHolder(portInUse);
                    socket.bind(localAddress.getIPAddress(), port, portInUseHolder);
                    portInUse = portInUseHolder.getValue();
                }
                catch (Exception ex)
                {
                    portInUse = true;
                }
            }

            // Only failures are recorded; a success adds the candidate and ends the loop, so each
            // local address yields at most one host candidate.
            if (portInUse)
            {
                portsTried.add(fm.IntegerExtensions.toString(port));
            }
            else
            {
                hostCandidates.add(new ICEHostCandidate(
                    socket,
                    virtualSocket,
                    this,
                    getComponent(),
                    localAddress.getAdapterSpeed()));
            }

            // only even ports are tried
            if (fm.ArrayListExtensions.getCount(portsTried) >= ((_rtpPortMax / 2) + 1) - (_rtpPortMin / 2))
            {
                // Thrown when the tried count reaches the number of even ports, for example after
                // six failures in 10000–10010.
                throw new Exception("All ports are in use.");
            }
        }

        return hostCandidates.toArray(new ICEHostCandidate[0]);
    }

    /**
     * Spreads local preferences over 0–65535 in proportion to adapter speed, slowest at 0 and
     * fastest at 65535, then moves duplicates to unused values. Example: speeds 100 and 1000 give
     * a factor of 65535/900 and preferences 0 and 65535. A third adapter at speed 100 collides
     * with 0, cannot go lower, and moves up to 1.
     */
    private void assignLocalPreferencesToHostCandidates(ICEHostCandidate[] candidates)
        throws Exception
    {
        // get the min and max adapter speeds
        long[] speeds = new long[fm.ArrayExtensions.getLength(candidates)];
        // -1 marks the minimum and maximum as unset until the first speed is seen.
        long minSpeed = -1;
        long maxSpeed = -1;
        for (int i = 0; i < fm.ArrayExtensions.getLength(candidates); i++)
        {
            long speed = candidates[i].getAdapterSpeed();
            speeds[i] = speed;

            if (minSpeed == -1 || speed < minSpeed)
            {
                minSpeed = speed;
            }

            if (maxSpeed == -1 || speed > maxSpeed)
            {
                maxSpeed = speed;
            }
        }

        // assign relatively
        int absoluteMax = 65535;

        long range = maxSpeed - minSpeed;

        double conversion = 0;
        // When all speeds are equal the range is 0 and conversion stays 0, so every candidate
        // starts at 65535; collisions then walk down to 65534, 65533 and so on.
        if (range > 0)
        {
            conversion = (double)absoluteMax / range;
        }

        // Preferences already given out, keyed by their decimal string; only the keys matter.
        TLSDictionary<Object> usedPreferences = new TLSDictionary<Object>();
        for (ICEHostCandidate candidate : candidates)
        {
            long relativeSpeed = candidate.getAdapterSpeed() - minSpeed;

            if (conversion == 0)
            {
                candidate.setLocalPreference(absoluteMax);
            }
            else
            {
                double relativePref = relativeSpeed * conversion;
                // The cast truncates toward zero: a speed of 550 in the 100–1000 example gives 450
                // × 65535/900 = 32767.5, which becomes 32767.
                candidate.setLocalPreference((int)relativePref);
            }

            // move to an unused preference, downwards until zero, then upwards
            boolean goDown = true;
            while (usedPreferences.containsKey(fm.IntegerExtensions.toString(candidate.getLocalPreference())))
            {
                if (candidate.getLocalPreference() == 0)
                {
                    goDown = false;
                }

                candidate.setLocalPreference(goDown ? candidate.getLocalPreference() - 1 : candidate.getLocalPreference() + 1);
            }

            usedPreferences.set(fm.IntegerExtensions.toString(candidate.getLocalPreference()), new Object());
        }
    }

    /// <summary>
    /// Gets a value indicating whether this stream has any valid pairs that have been marked as nominated.
    /// A nominated pair is a valid pair tha the agent marked as okay for use.
    /// </summary>
    /// <value>
    /// 	<c>true</c> if this instance has nominated; otherwise, <c>false</c>.
    /// </value>
    public boolean getHasNominated()
    {
        // True as soon as any valid pair is nominated; an empty valid list gives false.
        for (ICECandidatePair pair : getValidList().getCandidatePairs())
        {
            if (pair.getNominated())
            {
                return true;
            }
        }

        return false;
    }

    /// <summary>
    /// Gets a value indicating whether this stream has any valid candidate pairs.
    /// </summary>
    /// <value>
    /// 	<c>true</c> if this instance has valid; otherwise, <c>false</c>.
    /// </value>
    public boolean getHasValid()
    {
        return fm.ArrayExtensions.getLength(getValidList().getCandidatePairs()) > 0;
    }

    /// <summary>
    /// Gets the nominated candidate pairs.
    /// </summary>
    public ICECandidatePair[] getNominatedCandidatePairs()
    {
        // Filters the valid list in its own order, which selectActiveCandidatePair relies on for
        // breaking ties, and returns an empty array when nothing is nominated.
        ArrayList<ICECandidatePair> nominatedPairs = new ArrayList<ICECandidatePair>();

        for (ICECandidatePair pair : getValidList().getCandidatePairs())
        {
            if (pair.getNominated())
            {
                nominatedPairs.add(pair);
            }
        }

        return nominatedPairs.toArray(new ICECandidatePair[0]);
    }

    /**
     * Receive clock in ticks; every inbound packet and lockActiveCandidatePair write it, and
     * checkForLiveness reads it.
     */
    private long _lastReceivedTicks;

    /// <summary>
    /// Sends an RTP packet to the active remote candidate.
    /// </summary>
    /// <param name="packet">An RTP packet.</param>
    /// <returns>The number of bytes of RTP payload sent.</returns>
    public int sendRTP(RTPPacket packet)
        throws Exception
    {
        // Without an encryptor no key material exists yet, so -1 is returned and nothing is sent.
        if (_encryptor != null)
        {
            // A negative sequence number asks the stream to assign one; the internal counter
            // advances for every packet sent, even when the caller set its own number.
            if (packet.getSequenceNumber() < 0)
            {
                packet.setSequenceNumber(_rtpSequenceNumber);
            }

            // An SSRC of 0 is replaced with the component's synchronization source.
            if (packet.getSynchronizationSource() == 0)
            {
                packet.setSynchronizationSource(getComponent().getSynchronizationSource());
            }

            // increment
            _rtpSequenceNumber++;

            // reset if needed
            if (_rtpSequenceNumber == 65536)
            {
                // Wraps to 0 after 65535, keeping the counter within 16 bits.
                _rtpSequenceNumber = 0;
            }

            // record last timestamp
            _rtpLastTimestamp = packet.getTimestamp();

            // encrypt packet
            byte[] buffer = _encryptor.encryptRTP(packet);

            // send packet
            int payloadBytesSent = sendRaw(buffer);
            // sendRaw returns -1 when there is no active pair, so sending before a pair is
            // nominated shows up here as a socket-closed exception.
            if (payloadBytesSent == -1)
            {
                throw new Exception("Socket closed.");
            }

            // adjust stats
            if (payloadBytesSent > 0)
            {
                // Subtracts fixed overheads to report payload bytes only: 12 for the RTP header,
                // then 10 for the default and null-strong modes or 4 for the weak modes. Example:
                // 172 bytes on the wire in Default mode report 172 − 12 − 10 = 150.
                payloadBytesSent = payloadBytesSent - 12; // static RTP header size
                EncryptionMode encryptionMode = _encryptor.getEncryptionMode();
                if (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong)
                {
                    // smallest encryption overhead
                    payloadBytesSent = payloadBytesSent - 10;
                }
                else if (encryptionMode == EncryptionMode.Aes128Weak || encryptionMode == EncryptionMode.NullWeak)
                {
                    // smallest encryption overhead
                    payloadBytesSent = payloadBytesSent - 4;
                }
            }

            // return stats
            return payloadBytesSent;
        }
        else
        {
            return -1;
        }
    }

    /// <summary>
    /// Sends an RTCP packets to the active remote candidate.
    /// </summary>
    /// <param name="packets">RTCP Packets.</param>
    /// <returns>The number of bytes of RTP payload sent.</returns>
    public int sendRTCP(RTCPPacket[] packets)
        throws Exception
    {
        // An empty array sends nothing and returns -1.
        if (fm.ArrayExtensions.getLength(packets) > 0)
        {
            // stream requires at least one SR packet in RTCP compound
            if (!(packets[0] instanceof RTCPSrPacket))
            {
                // When the caller's first packet is not a sender report, one is prepended with the
                // component SSRC, the current time and the last RTP timestamp. The caller's array
                // is left unchanged; a new array replaces it locally.
                ArrayList<RTCPPacket> packetList = new ArrayList<RTCPPacket>();
                packetList.add(new RTCPSrPacket(getComponent().getSynchronizationSource(), fm.DateExtensions.getUtcNow(), _rtpLastTimestamp, 0, 0));
                for (RTCPPacket packet : packets)
                {
                    packetList.add(packet);
                }
                packets = packetList.toArray(new RTCPPacket[0]);
            }

            // update packet sender SSRC in any PLI packets
            for (RTCPPacket packet : packets)
            {
                // PLI packets get this stream's SSRC as their sender, overriding any value the
                // caller set.
                if (packet instanceof RTCPPliPacket)
                {
                    ((RTCPPliPacket)packet).setPacketSenderSynchronizationSource(getComponent().getSynchronizationSource());
                }
            }

            // Without an encryptor the packets are prepared but not sent, and -1 is returned.
            if (_encryptor != null)
            {
                // encrypt packet
                byte[] buffer = _encryptor.encryptRTCP(packets);

                // send packet
                int payloadBytesSent = sendRaw(buffer);
                if (payloadBytesSent == -1)
                {
                    throw new Exception("Socket closed.");
                }

                // adjust stats
                if (payloadBytesSent > 0)
                {
                    // For each packet in the compound, 8 header bytes are subtracted, plus 14 more
                    // in any mode but Null. Example: 120 bytes holding an SR and a PLI in Default
                    // mode report 120 − 2 × 22 = 76.
                    for (int i = 0; i < fm.ArrayExtensions.getLength(packets); i++)
                    {
                        payloadBytesSent = payloadBytesSent - 8; // static RTCP header size
                        EncryptionMode encryptionMode = _encryptor.getEncryptionMode();
                        if (encryptionMode != EncryptionMode.Null)
                        {
                            payloadBytesSent = payloadBytesSent - 4; // smallest encryption overhead
                            payloadBytesSent = payloadBytesSent - 10; // smallest encryption overhead
                        }
                    }
                }

                // return stats
                return payloadBytesSent;
            }
        }

        return -1;
    }

    /**
     * Builds a sender report followed by a BYE naming this stream's SSRC and the given reason. Any
     * failure, such as having no active pair, is logged at debug level only, so close carries on.
     */
    private void sendBye(String reason)
        throws Exception
    {
        try
        {
            RTCPPacket[] packets = new RTCPPacket[2];
            packets[0] = new RTCPSrPacket(getComponent().getSynchronizationSource(), fm.DateExtensions.getUtcNow(), _rtpLastTimestamp, 0, 0);
            RTCPByePacket byePacket = new RTCPByePacket(new long[] { getComponent().getSynchronizationSource() });
            byePacket.setReasonForLeaving(reason);
            packets[1] = byePacket;
            sendRTCP(packets);
        }
        catch (Exception ex) {
            fm.Log.debug("Could not send BYE.", ex);
        }
    }

    /**
     * Sends through the host candidate beneath the active pair's local candidate. For a relayed
     * local candidate the TURN server address is passed as well; for other types it stays null.
     * The pair is told about the send before it happens. Returns -1 only when there is no active
     * pair; a -1 from the broker becomes an exception.
     */
    private int sendRaw(byte[] buffer)
        throws Exception
    {
        // note: send data does not check liveness

        ICECandidatePair pair = getActiveCandidatePair();
        if (pair != null)
        {
            ICEHostCandidate localCandidate = (ICEHostCandidate)pair.getLocalCandidate().getHostCandidate();
            TransportAddress serverAddress = null;

            if (pair.getLocalCandidate() instanceof ICERelayedCandidate)
            {
                serverAddress = ((ICERelayedCandidate)pair.getLocalCandidate()).getServerAddress();
            }

            pair.notifyDataSent();
            int numBytes = localCandidate.getMessageBroker().sendData(buffer, pair.getRemoteCandidate(), serverAddress);

            if (numBytes == -1)
            {
                throw new Exception("Socket closed.");
            }

            return numBytes;
        }

        return -1;
    }

    /// <summary>
    /// Initializes this media stream with a matching remote media stream.
    /// </summary>
    /// <param name="remoteMediaStreams">The remote media streams to be matched against.</param>
    public void initialize(ICEMediaStream[] remoteMediaStreams)
        throws Exception
    {
        // Matches the first remote stream with the same media type and at least one shared payload
        // type; finding no match is fatal.
        ICEMediaStream remoteMediaStream = findMatchingMediaStream(remoteMediaStreams);
        if (remoteMediaStream == null)
        {
            throw new Exception("Could not find matching remote media stream.");
        }

        // The null checks keep any previously set peer credentials when the remote stream has
        // none.
        if (remoteMediaStream.getUsername() != null)
        {
            setPeerUsername(remoteMediaStream.getUsername());
        }
        if (remoteMediaStream.getPassword() != null)
        {
            setPeerPassword(remoteMediaStream.getPassword());
        }

        // Encryption is chosen after the credentials, from the crypto attributes and DTLS offers
        // of both streams.
        initializeEncryption(remoteMediaStream);
    }

    /**
     * Prepares this stream's side of encryption before SDP is exchanged. With useDtls it builds
     * the DTLS transport and a client or server endpoint with certificate checks, and records the
     * local fingerprint. In every case it adds one SDES crypto attribute, with a fresh key and
     * salt, for each SRTP-capable mode.
     */
    public void initializeEncryption(boolean useDtls, EncryptionRole remoteEncryptionRole)
        throws Exception, TLSFatalAlert
    {
        // store DTLS setting
        this.__useDtls = useDtls;

        // generate DTLS details
        if (__useDtls)
        {
            // set up socket
            // Outgoing DTLS records are sent through sendRaw, which means over the active
            // candidate pair. The handshake therefore cannot get anywhere until a pair is
            // nominated; until then sendRaw returns -1 and the record is dropped.
            __dtlsTransport = new DTLSUdpTransport(1500, new fm.SingleAction<byte[]>(){public void invoke(final byte[] p)
            {
                try
                {
                    sendDTLS(p);
                }catch(Exception __ex){}
            }});

            // determine is server
            if (__encryptionRole == EncryptionRole.Active)
            {
                // Examples of the resolution below: local Default with remote Active makes this
                // side the server, remote Passive makes it the client, and remote Default makes it
                // the server only when this agent is controlling.
                __dtlsIsServer = false;
            }
            // we are passive
            else if (getEncryptionRole() == EncryptionRole.Passive)
            {
                __dtlsIsServer = true;
            }
            // we didn't declare
            else
            {
                // the peer's declared role first, else the ICE role
                __dtlsIsServer = remoteEncryptionRole == EncryptionRole.Active || (remoteEncryptionRole != EncryptionRole.Passive && getAgent().getRole() == ICEAgentRole.Controlling);
            }

            // assign selected profile
            EncryptionMode[] modes = getEncryptionModes();
            // Each mode is offered as an SRTP protection profile; a mode without one contributes
            // 0.
            int[] profiles = new int[fm.ArrayExtensions.getLength(modes)];
            for (int i = 0; i < fm.ArrayExtensions.getLength(modes); i++) {
                profiles[i] = getSrtpProtectionProfile(modes[i]);
            }

            // set up server or client
            Certificate dtlsCertificate = getDtlsCertificate().clone();
            // A certificate must have been set through setDtlsCertificate. The endpoint gets a
            // clone, and the same clone is stored as the local certificate, so the advertised
            // fingerprint comes from the certificate actually presented.
            if (__dtlsIsServer)
            {
                // set up DTLS server
                __dtlsServer = new DTLSServer(dtlsCertificate);
                __dtlsServer.setSupportedSrtpProtectionProfiles(profiles);
                __dtlsServer.addClientCertificateReceived(new fm.SingleAction<TLSClientCertificateReceivedArgs>(){public void invoke(final TLSClientCertificateReceivedArgs p)
                {
                    try
                    {
                        // A client certificate that does not match sets the rejected flag and is
                        // rethrown as an unchecked exception; doDtls checks the flag again after
                        // the handshake.
                        verifyRemoteClientCertificate(p);
                    }catch(Exception __ex)
                    {
                        __dtlsRemoteCertificateRejected = true;
                        throw new RuntimeException(__ex);
                    }
                }});
            }
            else
            {
                // set up DTLS client
                __dtlsClient = new DTLSClient(dtlsCertificate);
                __dtlsClient.setSupportedSrtpProtectionProfiles(profiles);

                // receive server certificate through the client authentication
                __dtlsClient.getAuthentication().addServerCertificateReceived(new fm.SingleAction<TLSServerCertificateReceivedArgs>(){public void invoke(final TLSServerCertificateReceivedArgs p)
                {
                    try
                    {
                        // The client checks the server's certificate the same way, through its
                        // authentication object.
                        verifyRemoteServerCertificate(p);
                    }catch(Exception __ex)
                    {
                        __dtlsRemoteCertificateRejected = true;
                        throw new RuntimeException(__ex);
                    }
                }});
            }

            // assign cert
            __localCertificate = dtlsCertificate;

            // assign fingerprint
            __dtlsLocalFingerprintAlgorithm = "sha-256";
            // The local fingerprint algorithm is always sha-256, whatever the remote uses;
            // getFingerprintAttribute returns this pair for the SDP.
            __dtlsLocalFingerprint = __localCertificate.toX509().getSha256FingerprintString();
        }

        ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
        for (EncryptionMode encryptionMode : getEncryptionModes())
        {
            // SDES attributes are made only for the four SRTP modes; Null gets none.
            if (encryptionMode == EncryptionMode.Default ||
                encryptionMode == EncryptionMode.Aes128Weak ||
                encryptionMode == EncryptionMode.NullStrong ||
                encryptionMode == EncryptionMode.NullWeak)
            {
                // Key and salt each come from a random GUID: its 32 hex digits without dashes give
                // 16 bytes, and the salt keeps the first 14. Every call makes new values and
                // appends to the list, so a second call leaves two attributes per mode, each
                // tagged 1.
                byte[] key = fm.BitAssistant.getHexBytes(fm.Guid.newGuid().toString().replace("-", ""));
                byte[] salt = fm.BitAssistant.subArray(fm.BitAssistant.getHexBytes(fm.Guid.newGuid().toString().replace("-", "")), 0, 14);

                String cs = SDPCryptoSuite.getCryptoSuite(encryptionMode);
                cryptoAttributes.add((new SDPCryptoAttribute(1, cs)).setKeySalt(key, salt));
            }
        }
        fm.ArrayListExtensions.addRange(__cryptoAttributes, cryptoAttributes.toArray(new SDPCryptoAttribute[0]));
    }

    /**
     * Chooses how media will be protected by comparing both streams. No encryption on either side
     * gives a pass-through Null encryptor, and encryption on only one side throws. With encryption
     * on both sides, DTLS is used when both offer it, leaving the encryptor to doDtls; otherwise
     * the first local crypto attribute whose suite matches a remote one is used.
     */
    private void initializeEncryption(ICEMediaStream remoteMediaStream)
        throws Exception
    {
        // A stream counts as encrypted if it has any crypto attribute or offers DTLS.
        boolean localEncryption = fm.ArrayExtensions.getLength(getCryptoAttributes()) > 0 || getOfferDtls();
        boolean remoteEncryption = fm.ArrayExtensions.getLength(remoteMediaStream.getCryptoAttributes()) > 0 || remoteMediaStream.getOfferDtls();

        // neither end requires encryption
        if (!localEncryption && !remoteEncryption)
        {
            // pass null matching crypto values
            _encryptor = new Encryptor(EncryptionMode.Null, null, null, null, null);
        }
        // both ends require encryption?
        else if (localEncryption && remoteEncryption)
        {
            // when both ends offer DTLS, the DTLS handshake sets up encryption
            if (!getOfferDtls() || !remoteMediaStream.getOfferDtls())
            {
                // pick best security match
                for (SDPCryptoAttribute localCryptoAttribute : getCryptoAttributes())
                {
                    // Local attribute order decides the choice: the first local attribute, in list
                    // order, whose suite matches a remote one and is among the four recognized
                    // suites wins. Example: local [80-bit, 32-bit] against remote [32-bit, 80-bit]
                    // picks the 80-bit suite.
                    for (SDPCryptoAttribute remoteCryptoAttribute : remoteMediaStream.getCryptoAttributes())
                    {
                        if (localCryptoAttribute.getCryptoSuite() == null ? remoteCryptoAttribute.getCryptoSuite() == null : localCryptoAttribute.getCryptoSuite().equals(remoteCryptoAttribute.getCryptoSuite()))
                        {
                            if (SDPCryptoSuite.getAESCM128HMACSHA180().equals(localCryptoAttribute.getCryptoSuite()) ||
                                SDPCryptoSuite.getAESCM128HMACSHA132().equals(localCryptoAttribute.getCryptoSuite()) ||
                                SDPCryptoSuite.getNULLHMACSHA180().equals(localCryptoAttribute.getCryptoSuite()) ||
                                SDPCryptoSuite.getNULLHMACSHA132().equals(localCryptoAttribute.getCryptoSuite()))
                            {
                                // The local key and salt encrypt outgoing media, and the remote
                                // ones decrypt incoming media.
                                _encryptor = new Encryptor(
                                    SDPCryptoSuite.getEncryptionMode(localCryptoAttribute.getCryptoSuite()), 
                                    localCryptoAttribute.getKey(), 
                                    localCryptoAttribute.getSalt(), 
                                    remoteCryptoAttribute.getKey(), 
                                    remoteCryptoAttribute.getSalt());

                                // we have set up encryption
                                return;
                            }
                            else
                            {
                                // A shared but unknown suite is only logged, and the search goes
                                // on.
                                fm.Log.warnFormat("A common encryption standard was detected but not recognized: {0}", new String[] { localCryptoAttribute.getCryptoSuite() });
                            }
                        }
                    }
                }

                // if we are still here, there is no mutual encryption standard
                throw new Exception("A common encryption standard could not be negotiated.");
            }
        }
        // local has encryption
        else if (localEncryption && !remoteEncryption)
        {
            throw new Exception("Remote stream is not secure.");
        }
        // remote has secrity
        else
        {
            // When only the remote side encrypts, the error names what it wanted: DTLS, or the
            // list of its crypto suites.
            if (remoteMediaStream.getOfferDtls())
            {
                throw new Exception("Remote stream requires a secure connection using DTLS.");
            }
            else
            {
                ArrayList<String> cryptoSuites = new ArrayList<String>();
                for (SDPCryptoAttribute c : remoteMediaStream.getCryptoAttributes())
                {
                    cryptoSuites.add(c.getCryptoSuite());
                }
                throw new Exception(fm.StringExtensions.format("Remote stream requires a secure connection using one of the following crypto suites: {0}", fm.StringExtensions.join(", ", cryptoSuites.toArray(new String[0]))));
            }
        }
    }

    /// <summary>
    /// Converts this media stream to an SDP media description.
    /// </summary>
    /// <returns>An SDP media description.</returns>
    public SDPMediaDescription toSDPMediaDescription()
        throws Exception
    {
        return ICEMediaStream.toSDPMediaDescription(this);
    }

    /// <summary>
    /// Converts an ICE media stream to an SDP media description.
    /// </summary>
    /// <param name="mediaStream">An ICE media stream.</param>
    /// <returns>An SDP media description.</returns>
    public static SDPMediaDescription toSDPMediaDescription(ICEMediaStream mediaStream)
        throws Exception
    {
        // Payload types are collected in format order for the media line.
        int[] payloadTypes = new int[fm.ArrayExtensions.getLength(mediaStream.getMediaFormats())];
        for (int k = 0; k < fm.ArrayExtensions.getLength(mediaStream.getMediaFormats()); k++)
        {
            payloadTypes[k] = mediaStream.getMediaFormats()[k].getRtpPayloadType();
        }
        // The port is 1 for an enabled stream and 0 for a disabled one; the protocol is the secure
        // profile whenever any crypto attribute exists, even if DTLS is offered too.
        SDPRtpAvpMedia media = new SDPRtpAvpMedia(
            mediaStream.getSdpMediaType(),
            (mediaStream.getDisabled() ? 0 : 1),
            (fm.ArrayExtensions.getLength(mediaStream.getCryptoAttributes()) == 0 ? SDPRtpAvpMedia.getRTPAVPFTransportProtocol() : SDPRtpAvpMedia.getRTPSAVPFTransportProtocol()),
            payloadTypes);

        SDPMediaDescription mediaDescription = new SDPMediaDescription(
            media);

        // connection
        mediaDescription.setConnectionData(new SDPConnectionData("0.0.0.0"));

        // RTCP
        mediaDescription.addMediaAttribute(new SDPRtcpAttribute(1, "0.0.0.0"));

        // ICE
        mediaDescription.addMediaAttribute(new SDPIceUfragAttribute(mediaStream.getUsername()));
        mediaDescription.addMediaAttribute(new SDPIcePasswordAttribute(mediaStream.getPassword()));

        // SendReceive
        mediaDescription.addMediaAttribute(new SDPSendReceiveAttribute());

        // RtcpMux
        mediaDescription.addMediaAttribute(new SDPRtcpMuxAttribute());

        // FINGERPRINT
        SDPFingerprintAttribute fingerprint = mediaStream.getFingerprintAttribute();
        // A fingerprint exists only after initializeEncryption with DTLS or after parsing a
        // description that had one. The setup attribute then follows the declared role; without a
        // declared role, the controlling agent offers actpass and the controlled one answers
        // active.
        if (fingerprint != null)
        {
            mediaDescription.addMediaAttribute(fingerprint);

            if (mediaStream.__encryptionRole == EncryptionRole.Default)
            {
                // we didn't declare role
                if (mediaStream.getAgent().getRole() == ICEAgentRole.Controlling)
                {
                    mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActPass()));
                }
                else
                {
                    mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
                }
            }
            else if (mediaStream.__encryptionRole == EncryptionRole.Active)
            {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
            }
            else if (mediaStream.__encryptionRole == EncryptionRole.Passive)
            {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getPassive()));
            }
        }

        // CRYPTO
        // added when the ICE role is controlling or there is no fingerprint
        if ((mediaStream.getAgent().getRole() == ICEAgentRole.Controlling) || fingerprint == null)
        {
            // Crypto attributes are written when the agent is controlling or no fingerprint is
            // advertised, so a controlled side with a fingerprint sends none. The role check runs
            // first, so an agent must be attached even without a fingerprint.
            for (SDPCryptoAttribute cryptoAttribute : mediaStream.getCryptoAttributes())
            {
                mediaDescription.addMediaAttribute(cryptoAttribute);
            }
        }

        // RTPMAP
        for (ICEMediaFormat mediaFormat : mediaStream.getMediaFormats())
        {
            // One rtpmap per format, in the same order as the payload types on the media line.
            mediaDescription.addMediaAttribute(new SDPRtpMapAttribute(
                mediaFormat.getRtpPayloadType(),
                mediaFormat.getEncodingName(),
                mediaFormat.getClockRate(),
                mediaFormat.getEncodingParameters()));
        }

        return mediaDescription;
    }

    /// <summary>
    /// Converts ICE media streams to SDP media descriptions.
    /// </summary>
    /// <param name="mediaStreams">ICE media streams.</param>
    /// <returns>An SDP media description.</returns>
    public static SDPMediaDescription[] toSDPMediaDescriptions(ICEMediaStream[] mediaStreams)
        throws Exception
    {
        // Converts each stream in order, giving one description per input stream.
        ArrayList<SDPMediaDescription> mdList = new ArrayList<SDPMediaDescription>();

        for (ICEMediaStream mediaStream : mediaStreams)
        {
            mdList.add(toSDPMediaDescription(mediaStream));
        }

        return mdList.toArray(new SDPMediaDescription[0]);
    }

    /// <summary>
    /// Converts a media type description into an ICE media stream.
    /// </summary>
    /// <param name="mediaDescription">An SDP media type description.</param>
    /// <param name="message">The SDP message containing the media type description.</param>
    /// <param name="serverAddresses">The STUN/TURN server addresses used by this stream to gather reflexive and relayed candidates.</param>
    /// <param name="index">The index of the media stream in the ICE stream set.</param>
    /// <returns>An ICE media stream.</returns>
    public static ICEMediaStream fromSDPMediaDescription(SDPMediaDescription mediaDescription, SDPMessage message, TransportAddress[] serverAddresses, int index)
        throws Exception
    {
        // Builds a stream that describes a remote SDP media section. Session-level attributes are
        // read first and media-level ones second, so a media-level fingerprint, ufrag, password or
        // setup replaces the session-level one, while crypto attributes from both levels
        // accumulate.
        ArrayList<SDPRtpMapAttribute> rtpMaps = new ArrayList<SDPRtpMapAttribute>();
        ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
        SDPFingerprintAttribute fingerprintAttribute = null;
        SDPIceUfragAttribute iceUfragAttribute = null;
        SDPIcePasswordAttribute icePasswordAttribute = null;
        SDPSetupAttribute setupAttribute = null;

        // session attributes
        for (SDPAttribute attribute : message.getSessionAttributes())
        {
            if (attribute instanceof SDPCryptoAttribute)
            {
                cryptoAttributes.add((SDPCryptoAttribute)attribute);
            }
            else if (attribute instanceof SDPFingerprintAttribute)
            {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }
            else if (attribute instanceof SDPIceUfragAttribute)
            {
                iceUfragAttribute = (SDPIceUfragAttribute)attribute;
            }
            else if (attribute instanceof SDPIcePasswordAttribute)
            {
                icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
            }
            else if (attribute instanceof SDPSetupAttribute)
            {
                setupAttribute = (SDPSetupAttribute)attribute;
            }
        }

        // media attributes
        for (SDPAttribute attribute : mediaDescription.getMediaAttributes())
        {
            if (attribute instanceof SDPRtpMapAttribute)
            {
                rtpMaps.add((SDPRtpMapAttribute)attribute);
            }
            else if (attribute instanceof SDPCryptoAttribute)
            {
                cryptoAttributes.add((SDPCryptoAttribute)attribute);
            }
            else if (attribute instanceof SDPFingerprintAttribute)
            {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }
            else if (attribute instanceof SDPIceUfragAttribute)
            {
                iceUfragAttribute = (SDPIceUfragAttribute)attribute;
            }
            else if (attribute instanceof SDPIcePasswordAttribute)
            {
                icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
            }
            else if (attribute instanceof SDPSetupAttribute)
            {
                setupAttribute = (SDPSetupAttribute)attribute;
            }
        }

        // Formats keep the rtpmap order; payload types on the media line that have no rtpmap are
        // not represented.
        ICEMediaFormat[] mediaFormats = new ICEMediaFormat[fm.ArrayListExtensions.getCount(rtpMaps)];
        for (int i = 0; i < fm.ArrayListExtensions.getCount(rtpMaps); i++)
        {
            SDPRtpMapAttribute rtpMap = fm.ArrayListExtensions.getItem(rtpMaps).get(i);
            mediaFormats[i] = new ICEMediaFormat(rtpMap.getPayloadType(), rtpMap.getEncodingName(), rtpMap.getClockRate(), rtpMap.getEncodingParameters());
        }

        ArrayList<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();

        // A fingerprint at either level means the remote offers DTLS, subject to the constructor's
        // rule that every mode must be Default.
        boolean offerDtls = (fingerprintAttribute != null);

        for (SDPCryptoAttribute cryptoAttribute : cryptoAttributes)
        {
            // Only the four known suites become modes; unknown suites are ignored here but are
            // still stored as crypto attributes below.
            if (SDPCryptoSuite.getAESCM128HMACSHA180().equals(cryptoAttribute.getCryptoSuite()))
            {
                encryptionModes.add(EncryptionMode.Default);
            }
            else if (SDPCryptoSuite.getAESCM128HMACSHA132().equals(cryptoAttribute.getCryptoSuite()))
            {
                encryptionModes.add(EncryptionMode.Aes128Weak);
            }
            else if (SDPCryptoSuite.getNULLHMACSHA180().equals(cryptoAttribute.getCryptoSuite()))
            {
                encryptionModes.add(EncryptionMode.NullStrong);
            }
            else if (SDPCryptoSuite.getNULLHMACSHA132().equals(cryptoAttribute.getCryptoSuite()))
            {
                encryptionModes.add(EncryptionMode.NullWeak);
            }
        }

        // A description with neither known suites nor a fingerprint is treated as unencrypted with
        // the Null mode. Example: a fingerprint plus only a 32-bit suite gives [Aes128Weak], and
        // the constructor then clears the DTLS offer.
        if (fm.ArrayListExtensions.getCount(encryptionModes) == 0 && !offerDtls)
        {
            encryptionModes.add(EncryptionMode.Null);
        }

        EncryptionRole encryptionRole = EncryptionRole.Default;

        // setup active or passive maps to the matching role; actpass, any other value, or no
        // attribute leaves Default.
        if (setupAttribute != null)
        {
            if (SDPSetup.getActive().equals(setupAttribute.getSetup()))
            {
                encryptionRole = EncryptionRole.Active;
            }
            else if (SDPSetup.getPassive().equals(setupAttribute.getSetup()))
            {
                encryptionRole = EncryptionRole.Passive;
            }
        }

        ICEMediaStream mediaStream = new ICEMediaStream(serverAddresses, mediaFormats, mediaDescription.getMedia().getMediaType(), encryptionModes.toArray(new EncryptionMode[0]), encryptionRole, offerDtls, index);

        // Replaces the empty list with the parsed attributes, so unknown suites are kept and still
        // count as encryption in initializeEncryption.
        mediaStream.setCryptoAttributes(cryptoAttributes);

        if (fingerprintAttribute != null)
        {
            // The remote fingerprint goes into the local fingerprint fields of this remote-side
            // stream, so its getFingerprintAttribute returns the peer's value.
            mediaStream.setFingerprintAttribute(fingerprintAttribute);
        }

        // set disabled
        mediaStream.setDisabled(mediaDescription.getMedia().getTransportPort() == 0);

        // set UFRAG and password
        if (iceUfragAttribute != null)
        {
            mediaStream.setUsername(iceUfragAttribute.getUfrag());
        }
        if (icePasswordAttribute != null)
        {
            mediaStream.setPassword(icePasswordAttribute.getPassword());
        }

        // The component is created again, replacing the one the constructor built.
        mediaStream.setComponent(new ICEComponent(1, mediaStream));

        return mediaStream;
    }

    /// <summary>
    /// Converts an SDP media type description list into an ICE media stream array.
    /// </summary>
    /// <param name="mediaDescriptions">An SDP media type description list.</param>
    /// <param name="message">The SDP message containing the media type description list.</param>
    /// <param name="serverAddresses">The STUN/TURN server addresses used by the streams to gather reflexive and relayed candidates.</param>
    /// <returns>An ICE media streams array.</returns>
    public static ICEMediaStream[] fromSDPMediaDescriptions(
        SDPMediaDescription[] mediaDescriptions, 
        SDPMessage message, 
        TransportAddress[] serverAddresses)
        throws Exception
    {
        // Indexes follow description order, starting at 0.
        int index = 0;
        ArrayList<ICEMediaStream> streamList = new ArrayList<ICEMediaStream>();

        for (SDPMediaDescription md : mediaDescriptions)
        {
            streamList.add(fromSDPMediaDescription(md, message, serverAddresses, index++));
        }

        return streamList.toArray(new ICEMediaStream[0]);
    }

    /**
     * The media type must match exactly, and then any single shared payload type is enough; the
     * first remote stream that meets both wins. Example: local audio [0, 8] matches a remote audio
     * stream [8, 101].
     */
    private ICEMediaStream findMatchingMediaStream(ICEMediaStream[] remoteMediaStreams)
    {
        for (ICEMediaStream rms : remoteMediaStreams)
        {
            if (getSdpMediaType().equals(rms.getSdpMediaType()))
            {
                for (ICEMediaFormat lmf : getMediaFormats())
                {
                    for (ICEMediaFormat rmf : rms.getMediaFormats())
                    {
                        if (lmf.getRtpPayloadType() == rmf.getRtpPayloadType())
                        {
                            return rms;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes the mode and every crypto attribute whose suite maps to it. The loop walks the
     * copied array from getCryptoAttributes, so removing from the underlying list inside the loop
     * is allowed.
     */
    void removeEncryptionMode(EncryptionMode encryptionMode)
    {
        __encryptionModes.remove(encryptionMode);

        for (SDPCryptoAttribute c : getCryptoAttributes())
        {
            if (encryptionMode == SDPCryptoSuite.getEncryptionMode(c.getCryptoSuite()))
            {
                __cryptoAttributes.remove(c);
            }
        }
    }

    /// <summary>
    /// Returns the media type of the stream.
    /// </summary>
    @Override
    public String toString()
    {
        return getSdpMediaType();
    }

    /// <summary>
    /// All of the following issues deals with how the client and the server can authenticate each other as a part of the DTLS handshake procedure.
    /// </summary>

    private Certificate _dtlsCertificate;
    /**
     * Must be set before initializeEncryption runs with DTLS enabled; it is cloned there rather
     * than used directly.
     */
    Certificate getDtlsCertificate(){return _dtlsCertificate;}
    void setDtlsCertificate(Certificate value){_dtlsCertificate = value;}

    /// <summary>
    /// Gets the SDP fingerprint attribute representing the local DTLS certificate.
    /// </summary>
    /// <value>The SDP fingerprint attribute.</value>
    public SDPFingerprintAttribute getFingerprintAttribute()
    {
        // Returns null unless both the algorithm and the fingerprint are known, which keeps DTLS
        // out of the SDP for streams that never set it up.
        if (__dtlsLocalFingerprintAlgorithm == null || __dtlsLocalFingerprint == null)
        {
            return null;
        }
        return new SDPFingerprintAttribute(__dtlsLocalFingerprintAlgorithm, __dtlsLocalFingerprint);
    }

    /// <summary>
    /// Sets the SDP fingerprint attribute and disables DTLS if it is not available.
    /// </summary>
    /// <param name="fingerprintAttribute">The SDP fingerprint attribute.</param>
    private void setFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute)
    {
        // A null attribute turns off the DTLS offer and leaves any stored fingerprint as it was.
        if (fingerprintAttribute == null)
        {
            __offerDtls = false;
            return;
        }

        this.__dtlsLocalFingerprint = fingerprintAttribute.getFingerprint();
        this.__dtlsLocalFingerprintAlgorithm = fingerprintAttribute.getHashFunction();
    }

    /// <summary>
    /// Sets the remote SDP fingerprint attribute and disables DTLS if it is not available.
    /// </summary>
    /// <param name="fingerprintAttribute">The SDP fingerprint attribute.</param>
    public void setRemoteFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute)
    {
        // A missing remote fingerprint turns off DTLS use; otherwise the value and hash name are
        // kept for verifyRemoteCertificate.
        if (fingerprintAttribute == null)
        {
            __useDtls = false;
            return;
        }

        this.__dtlsRemoteFingerprint = fingerprintAttribute.getFingerprint();
        this.__dtlsRemoteFingerprintAlgorithm = fingerprintAttribute.getHashFunction();
    }

    /**
     * Runs the blocking DTLS handshake, as server or client, on the thread from startDtls, then
     * derives SRTP keys from the session and installs the encryptor. Success sets Finished and
     * failure sets Failed; in both cases the agent is told that processing has concluded before
     * the thread loop ends.
     */
    private void doDtls(final ManagedThread thread)
        throws Exception, TLSFatalAlert
    {
        int selectedProfile;
        TLSContext context;
        // loopBegin and loopEnd bracket the whole handshake. The catch below never lets an
        // exception escape, so loopEnd is reached on failure as well.
        thread.loopBegin();

        try
        {
            // complete DTLS handshake
            if (__dtlsIsServer)
            {
                // start key exchange
                Log.debug("Starting DTLS server key exchange.");
                DTLSServerProtocol p = new DTLSServerProtocol();
                Log.debug("Accepting DTLS client connection.");
                // accept and connect drive the handshake over __dtlsTransport, whose records go
                // out through sendRaw and come in through raiseDtls.
                __dtlsConnection = p.accept(__dtlsServer, __dtlsTransport);
                Log.debug("Accepted DTLS client connection.");
                selectedProfile = __dtlsServer.getSelectedSrtpProtectionProfile();
                context = __dtlsServer.getContext();
            }
            else
            {
                // start key exchange
                Log.debug("Starting DTLS server key exchange.");
                DTLSClientProtocol p = new DTLSClientProtocol();
                Log.debug("Connecting to DTLS server.");
                __dtlsConnection = p.connect(__dtlsClient, __dtlsTransport);
                Log.debug("Connected to DTLS server.");
                selectedProfile = __dtlsClient.getSelectedSrtpProtectionProfile();
                context = __dtlsClient.getContext();
            }

            // The certificate callbacks may have rejected the peer without stopping the handshake,
            // so the flag is checked again before any key is used.
            if (__dtlsRemoteCertificateRejected)
            {
                throw new Exception("Remote DTLS certificate does not match the expected fingerprint.");
            }

            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("DTLS handshake completed successfully.", new String[0]);
            }

            // Maps the negotiated profile back to a mode; an unknown profile yields Null.
            EncryptionMode dtlsEncryptionMode = getEncryptionMode(selectedProfile);

            // Export keying material
            ByteInputStream byteInputStream = new ByteInputStream(context.exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60));
            byte[]  clientWriteSrtpMasterKey = NetworkBuffer.read(16, byteInputStream);
            byte[]  serverWriteSrtpMasterKey = NetworkBuffer.read(16, byteInputStream);
            byte[]  clientWriteSrtpSalt = NetworkBuffer.read(14, byteInputStream);
            byte[]  serverWriteSrtpSalt = NetworkBuffer.read(14, byteInputStream);

            byte[] encryptKey = null;
            byte[] encryptSalt = null;
            byte[] decryptKey = null;
            byte[] decryptSalt = null;

            // The server encrypts with the server-write pair and decrypts with the client-write
            // pair, and the client does the reverse, so each side decrypts what the other
            // encrypts.
            if (__dtlsIsServer)
            {
                encryptKey = serverWriteSrtpMasterKey;
                encryptSalt = serverWriteSrtpSalt;
                decryptKey = clientWriteSrtpMasterKey;
                decryptSalt = clientWriteSrtpSalt;
            }
            else
            {
                encryptKey = clientWriteSrtpMasterKey;
                encryptSalt = clientWriteSrtpSalt;
                decryptKey = serverWriteSrtpMasterKey;
                decryptSalt = serverWriteSrtpSalt;
            }

            // The negotiated mode is appended to the supported list, which may then hold it twice.
            __encryptionModes.add(dtlsEncryptionMode);

            // set up local encryptor
            _encryptor = new Encryptor(dtlsEncryptionMode, encryptKey, encryptSalt, decryptKey, decryptSalt);

            // set up complete
            synchronized (__dtlsStateLock)
            {
                // State changes happen under __dtlsStateLock, the lock startDtls checks, so a
                // handshake that has run is not started again.
                __dtlsState = ICEDtlsState.Finished;
            }
        }
        // handle dtls key exchange failure
        catch (Exception ex)
        {
            // ignore if intentionally closed
            if (!getClosed())
            {
                // Errors after close are expected and not logged, but the state still becomes
                // Failed.
                Log.error("DTLS key exchange failed.", ex);
            }
            synchronized (__dtlsStateLock)
            {
                __dtlsState = ICEDtlsState.Failed;
            }
        }

        // Runs after success and failure alike, and needs an attached agent.
        getAgent().concludeProcessing();

        // destroy thread
        thread.loopEnd();
    }

    /**
     * DTLS records share the media path: they go over the active pair through sendRaw, and its
     * result is discarded.
     */
    private void sendDTLS(byte[] buffer)
        throws Exception
    {
        sendRaw(buffer);
    }

    /**
     * Transport, role, endpoints and connection for DTLS; __dtlsState changes under
     * __dtlsStateLock, and the rejected flag is volatile because certificate callbacks set it
     * while doDtls reads it.
     */
    private DTLSUdpTransport __dtlsTransport;
    private boolean __dtlsIsServer = false;
    private Object __dtlsStateLock = new Object();
    private ICEDtlsState __dtlsState = ICEDtlsState.Inactive;
    private DTLSClient __dtlsClient = null;
    private DTLSServer __dtlsServer = null;
    private DTLSTransport __dtlsConnection = null;
    private volatile boolean __dtlsRemoteCertificateRejected = false;
    private boolean __useDtls;
    private boolean __offerDtls;
    private Certificate __localCertificate;

    /**
     * The remote fingerprint and algorithm come from setRemoteFingerprintAttribute and are checked
     * against the peer certificate; the local pair is computed in initializeEncryption or copied
     * from a parsed description.
     */
    private String __dtlsRemoteFingerprint;
    private String __dtlsLocalFingerprint;
    private String __dtlsRemoteFingerprintAlgorithm;
    private String __dtlsLocalFingerprintAlgorithm;


    //This will extract the encryption mode based upon the SRTP protection profile.
    private static EncryptionMode getEncryptionMode(int profile)
    {
        // Inverse of getSrtpProtectionProfile for the four SRTP profiles; anything else, including
        // 0, means Null.
        if (profile == TLSSrtpProtectionProfile.SrtpAes128CmHmacSha1_80){return EncryptionMode.Default;}
        if (profile == TLSSrtpProtectionProfile.SrtpAes128CmHmacSha1_32){return EncryptionMode.Aes128Weak;}
        if (profile == TLSSrtpProtectionProfile.SrtpNullHmacSha1_80){return EncryptionMode.NullStrong;}
        if (profile == TLSSrtpProtectionProfile.SrtpNullHmacSha1_32){return EncryptionMode.NullWeak;}
        return EncryptionMode.Null;
    }

    //This will return the SRTP protection profile for the encryption mode.
    private static int getSrtpProtectionProfile(EncryptionMode encryption)
    {
        // Null and any other mode map to 0, which initializeEncryption still puts in the profile
        // list.
        if (encryption == EncryptionMode.Default)
            return TLSSrtpProtectionProfile.SrtpAes128CmHmacSha1_80;
        if (encryption == EncryptionMode.Aes128Weak)
            return TLSSrtpProtectionProfile.SrtpAes128CmHmacSha1_32;
        if (encryption == EncryptionMode.NullStrong)
            return TLSSrtpProtectionProfile.SrtpNullHmacSha1_80;
        if (encryption == EncryptionMode.NullWeak)
            return TLSSrtpProtectionProfile.SrtpNullHmacSha1_32;
        return 0; // There is no encryption...
    }

    /**
     * Accepts the peer only if the leading certificate of its chain matches the remote fingerprint
     * from SDP. The names sha2, sha256 and sha-256 select SHA-256, and sha, sha1 and sha-1 select
     * SHA-1, regardless of case; any other name is refused. Colons are stripped and both sides
     * lowercased, so AB:CD matches abcd.
     */
    private void verifyRemoteCertificate(TLSCertificate certificate)
        throws TLSFatalAlert, Exception
    {
        // A missing or empty chain is refused with a bad-certificate alert before any fingerprint
        // is computed.
        if (certificate == null ||
            certificate.getCertificates() == null ||
            fm.ArrayExtensions.getLength(certificate.getCertificates()) == 0)
        {
            throw new TLSFatalAlert(TLSAlertDescription.BadCertificate);
        }

        // We only verify the first certificate!
        X509Certificate firstCertificate = certificate.getCertificates()[0];

        String expectedFingerprint = null;

        String algorithm = fm.StringExtensions.toLower(__dtlsRemoteFingerprintAlgorithm);

        if (algorithm.equals("sha2") || algorithm.equals("sha256") || algorithm.equals("sha-256"))
        {
            expectedFingerprint = firstCertificate.getSha256FingerprintString();
        }
        else if (algorithm.equals("sha") || algorithm.equals("sha1") || algorithm.equals("sha-1"))
        {
            expectedFingerprint = firstCertificate.getSha1FingerprintString();
        }
        else
        {
            throw new TLSFatalAlert(49);
        }

        if (!fm.StringExtensions.toLower(__dtlsRemoteFingerprint.replace(":", "")).equals(fm.StringExtensions.toLower(expectedFingerprint)))
        {
            throw new TLSFatalAlert(49);
        }
    }
    /**
     * Server-side wrapper, called from the DTLS server's client-certificate event.
     */
    private void verifyRemoteClientCertificate(TLSClientCertificateReceivedArgs e)
        throws TLSFatalAlert, Exception
    {
        verifyRemoteCertificate(e.getClientCertificate());
    }

    /**
     * Client-side wrapper, called from the server-certificate event on the client's authentication
     * object.
     */
    private void verifyRemoteServerCertificate(TLSServerCertificateReceivedArgs e)
        throws TLSFatalAlert, Exception
    {
        verifyRemoteCertificate(e.getServerCertificate());
    }

    /// <summary>
    /// Starts DTLS key exchange if it is not already started.
    /// </summary>
    public void startDtls()
        throws Exception, TLSFatalAlert
    {
        // Only the first call moves Inactive to Running and starts the thread; later calls,
        // including calls after Finished or Failed, return at once, so a failed handshake is not
        // retried here.
        synchronized (__dtlsStateLock)
        {
            if (__dtlsState != ICEDtlsState.Inactive)
            {
                return;
            }
            __dtlsState = ICEDtlsState.Running;
        }

        // perform DTLS
        __dtlsThread = new fm.ManagedThread(new fm.SingleAction<fm.ManagedThread>(){public void invoke(final fm.ManagedThread p)
        {
            try
            {
                doDtls(p);
            }catch(Exception __ex){}
        }});
        // The thread is marked as a background thread; exceptions from doDtls are swallowed
        // because doDtls records failure in the DTLS state itself.
        __dtlsThread.setIsBackground(true);
        __dtlsThread.start();
    }
}
