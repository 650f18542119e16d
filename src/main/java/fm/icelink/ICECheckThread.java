/*
 * Runs ICE connectivity checks on a background thread: a loop polls the agent for a waiting
 * candidate pair about every 20 ms, marks it in progress, and either sends a STUN binding request
 * at once or, for a relayed local candidate, first asks the relay to create a permission and sends
 * the request from that success callback. Every asynchronous request carries its candidate pair
 * under one shared dynamic-value key, so each callback can recover it. Failure callbacks retry
 * certain STUN error codes with a higher attempt count or mark the pair Failed. The success
 * callback checks the response's source, message integrity and XOR-mapped address, records a valid
 * pair, and may nominate it and conclude processing.
 */
package fm.icelink;

import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

import java.util.Objects;

class ICECheckThread
{
    /**
     * Key under which the candidate pair is stored in request and permission args; it is written
     * in loop and checkCandidatePair and read back by every callback, so all of them must use this
     * same field.
     */
    private String _candidatePairKey = "fm.icelink.checkthread.candidatepair";

    /**
     * Builds a binding request for the pair and hands it to the message broker of the local
     * candidate's host candidate. The attempt is 0 for a first check and is raised by one on each
     * retry from sendRequestFailure.
     */
    private void checkCandidatePair(
        final ICECandidatePair candidatePair, int attempt)
        throws Exception, TLSFatalAlert
    {
        STUNBindingRequest request = candidatePair.createBindingRequest();
        // Stays null for non-relayed local candidates, so no TURN relay is set on the args;
        // relayed candidates send through their relay server address.
        TransportAddress serverAddress = null;
        if (candidatePair.getLocalCandidate() instanceof ICERelayedCandidate)
        {
            ICERelayedCandidate relayedCandidate =
                (ICERelayedCandidate)candidatePair.getLocalCandidate();
            serverAddress = relayedCandidate.getServerAddress();
        }              
        ICESendRequestArgs args = new ICESendRequestArgs(request, 
            candidatePair.getRemoteCandidate());
        args.setAttempt(attempt);
        // The limit of 7 is passed to the broker together with the current attempt number.
        args.setMaxAttempts(7);
        args.setTurnRelay(serverAddress);
        
        // Each callback wraps its handler in try/catch because the anonymous invoke declares no
        // checked exceptions while the handlers declare Exception and TLSFatalAlert; anything
        // thrown is dropped here.
        args.setOnBeforeSend(new SingleAction<ICESendRequestBeforeSendArgs>()
        {
            public void invoke(ICESendRequestBeforeSendArgs e)
            {
                try
                {
                    sendRequestBeforeSend(e);
                }
                catch (Exception ex)
                {
                }
            }
        });
        
        args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>()
        {
            public void invoke(ICESendRequestFailureArgs e)
            {
                try
                {
                    sendRequestFailure(e);
                }
                catch (Exception ex)
                {
                }
            }
        });
        
        args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>()
        {
            public void invoke(ICESendRequestSuccessArgs e)
            {
                try
                {
                    sendRequestSuccess(e);
                }
                catch (Exception ex)
                {
                }
            }
        });
        
        // The pair is attached before sendRequest is called, so it is already present when any
        // callback reads it.
        args.setDynamicValue(_candidatePairKey, candidatePair);
        ((ICEHostCandidate)candidatePair.getLocalCandidate().
            getHostCandidate()).getMessageBroker().sendRequest(args);
    }
    
    /**
     * Runs when the relay could not create a permission for the remote candidate; the pair goes
     * straight to Failed and no binding request is ever sent for it.
     */
    private void createPermissionFailure(ICECreatePermissionFailureArgs e)
    {
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(
            _candidatePairKey);
        if (Log.getIsWarnEnabled())
        {
            Log.warnFormat("Check failed from {0} to {1} for {2} stream - could not create permission. {3}", 
                new String[] {
                    candidatePair.getLocalCandidate().toString(), 
                    candidatePair.getRemoteCandidate().toString(), 
                    candidatePair.getComponent().getMediaStream().getSdpMediaType(),
                    e.getException().getMessage()});
        }
        candidatePair.setState(ICECandidatePairState.Failed);    
    }
    
    /**
     * Runs once the relay has granted a permission; only now is the binding check sent, starting
     * at attempt 0, with the pair taken from the permission args set in loop.
     */
    private void createPermissionSuccess(ICECreatePermissionSuccessArgs e)
        throws Exception, TLSFatalAlert
    {
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(
            _candidatePairKey);
        checkCandidatePair(candidatePair, 0);
    }

    /**
     * Volatile because start and stop write it from the caller's thread while the check thread and
     * the callbacks read it.
     */
    private volatile boolean _running;
    public boolean getIsRunning()
    {
        return _running;
    }

    private ICEAgent _agent;
    private ManagedThread _thread;

    /**
     * Only stores the agent; no thread exists until start is called.
     */
    public ICECheckThread(ICEAgent agent)
    {
        _running = false;
        _agent = agent;
    }
    
    /**
     * Each pass handles at most one waiting pair and then sleeps 20 ms whether or not a pair was
     * found, so at most about 50 checks are started per second. The loop ends only when
     * getIsRunning turns false, checked at the top of each pass.
     */
    private void loop(ManagedThread thread)
        throws Exception, TLSFatalAlert
    {
        while (getIsRunning())
        {
            thread.loopBegin();

            // Null means nothing is waiting; the pass just falls through to the sleep.
            ICECandidatePair candidatePair = _agent.getWaitingCandidatePair();
            if (candidatePair != null)
            {
                if (Log.getIsDebugEnabled())
                {
                    Log.debugFormat("Initiating check from {0} to {1} for {2} stream.", 
                        new String[] {
                            candidatePair.getLocalCandidate().getBaseCandidate().toString(),
                            candidatePair.getRemoteCandidate().toString(), 
                            candidatePair.getComponent().getMediaStream().getSdpMediaType()
                        });
                }
                // The state becomes InProgress before any request or permission goes out; the
                // callbacks later move it to Succeeded or Failed.
                candidatePair.setState(ICECandidatePairState.InProgress);               

                // A relayed local candidate needs a TURN permission for the remote peer before
                // traffic can pass through the relay, so the check is deferred to
                // createPermissionSuccess.
                if (candidatePair.getLocalCandidate() instanceof ICERelayedCandidate)
                {           
                    ICERelayedCandidate relayedCandidate = (ICERelayedCandidate)candidatePair.getLocalCandidate();
                    
                    ICECreatePermissionArgs args = new ICECreatePermissionArgs(candidatePair.getRemoteCandidate());
                    args.setOnSuccess(new SingleAction<ICECreatePermissionSuccessArgs>()
                    {
                        public void invoke(ICECreatePermissionSuccessArgs e)
                        {
                            try
                            {
                                createPermissionSuccess(e);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    });
                    
                    args.setOnFailure(new SingleAction<ICECreatePermissionFailureArgs>()
                    {
                        public void invoke(ICECreatePermissionFailureArgs e)
                        {
                            try
                            {
                                createPermissionFailure(e);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    });
                    
                    // Same key as in checkCandidatePair, so the permission callbacks find the pair
                    // the same way.
                    args.setDynamicValue(_candidatePairKey, candidatePair);
                    relayedCandidate.createPermission(args);
                }
                else
                {
                    checkCandidatePair(candidatePair, 0);
                }
            }
            // loopBegin and loopEnd bracket every pass, with the sleep inside the bracket.
            ManagedThread.sleep(20);
            thread.loopEnd();
        }
    }

    /**
     * Called by the broker before a send. After stop it cancels the request, so stopping the
     * thread also halts checks already handed to the broker; while running it only logs.
     */
    private void sendRequestBeforeSend(ICESendRequestBeforeSendArgs e)
    {
        if (!_running)
        {
            e.setCancel(true);
        }
        else
        {
            ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(
                _candidatePairKey);
            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("Sending check from {0} to {1} for {2} stream.", 
                    new String[] {
                        candidatePair.getLocalCandidate().getBaseCandidate().toString(), 
                        candidatePair.getRemoteCandidate().toString(), 
                        candidatePair.getComponent().getMediaStream().getSdpMediaType()
                    });
            }
        }

    }

    /**
     * Turns the failure into a STUN error code when it is a STUNException and retries on 401, 430,
     * 431, 432 or 500. For example, attempt 0 failing with 401 is resent by checkCandidatePair as
     * attempt 1. Any other code, or a non-STUN exception, marks the pair Failed.
     */
    private void sendRequestFailure(ICESendRequestFailureArgs e)
        throws Exception, TLSFatalAlert
    {
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(
            _candidatePairKey);
        if (e.getException() instanceof STUNException)
        {
            // Starts at 0 but both branches below overwrite it.
            int errorCode = 0;
            // An unknown code carries its number on the exception; known STUN exceptions map their
            // class to a code through STUNException.getCode.
            if (e.getException() instanceof STUNUnknownErrorCodeException)
            {
                STUNUnknownErrorCodeException ex = (STUNUnknownErrorCodeException)e.getException();
                errorCode = ex.getErrorCode();
            }
            else
            {
                errorCode = STUNException.getCode(e.getException().getClass());
            }
            // These STUN error codes cause the check to be retried.
            if (errorCode == 401 ||
                errorCode == 430 ||
                errorCode == 431 || 
                errorCode == 432 ||
                errorCode == 500)
            {
                Log.debugFormat("Retrying check from {0} to {1} for {2} stream. {3}",
                    new String[] {
                        candidatePair.getLocalCandidate().toString(), 
                        candidatePair.getRemoteCandidate().toString(), 
                        candidatePair.getComponent().getMediaStream().getSdpMediaType(),
                        e.getException().getMessage()});
                // Returning here keeps the pair InProgress for the new attempt instead of falling
                // through to Failed.
                checkCandidatePair(candidatePair, e.getAttempt() + 1);
                return;
            }
        }
        // Only the log text depends on whether the request was stopped or failed; both cases end
        // in Failed below.
        if (Log.getIsDebugEnabled())
        {
            if (e.getStopped())
            {
                Log.debugFormat("Check stopped from {0} to {1} for {2} stream.", 
                    new String[] {
                        candidatePair.getLocalCandidate().toString(), 
                        candidatePair.getRemoteCandidate().toString(), 
                        candidatePair.getComponent().getMediaStream().getSdpMediaType()
                    });
            }
            else
            {
                Log.debugFormat("Check failed from {0} to {1} for {2} stream. {3}", 
                    new String[] {
                        candidatePair.getLocalCandidate().toString(), 
                        candidatePair.getRemoteCandidate().toString(), 
                        candidatePair.getComponent().getMediaStream().getSdpMediaType(),
                        e.getException().getMessage()});
            }
        }
        candidatePair.setState(ICECandidatePairState.Failed);
    }

    /**
     * Runs a chain of checks on the response: matching source address, presence and validity of
     * message integrity, and presence of an XOR-mapped address. The first check that fails marks
     * the pair Failed and stops there.
     */
    private void sendRequestSuccess(ICESendRequestSuccessArgs e)
        throws Exception, TLSFatalAlert
    {
        ICECandidatePair candidatePair = (ICECandidatePair)e.getDynamicValue(
            _candidatePairKey);
        // Discarded packets are only logged and do not affect the result; the message lists the
        // remote candidate before the local one.
        if (e.getDiscardedPacketCount() > 0)
        {
            if (Log.getIsWarnEnabled())
            {
                Log.warnFormat("{0} packets discarded from {1} to {2} for {3} stream.", 
                    new String[] {
                        IntegerExtensions.toString(Integer.valueOf(e.getDiscardedPacketCount())), 
                        candidatePair.getRemoteCandidate().toString(), 
                        candidatePair.getLocalCandidate().toString(), 
                        candidatePair.getComponent().getMediaStream().getSdpMediaType()
                    });
            }
        }
        String remoteIPAddress = e.getRemoteAddress().getIPAddress();
        // The response must come from exactly the remote candidate's IP and port; one from the
        // same IP on another port is treated as unexpected and fails the pair. Objects.equals also
        // handles a null IP without throwing.
        if (Objects.equals(remoteIPAddress, candidatePair.getRemoteCandidate().getIPAddress()) &&
            e.getRemoteAddress().getPort() == candidatePair.getRemoteCandidate().getPort())
        {
            STUNMessageIntegrityAttribute integrityAttribute = 
                e.getResponse().getMessageIntegrity();
            if (integrityAttribute == null)
            {
                if (Log.getIsDebugEnabled())
                {
                    Log.debugFormat("Check discarded from {0} to {1} for {2} stream. Message integrity not found.", 
                        new String[] {
                            candidatePair.getLocalCandidate().toString(), 
                            candidatePair.getRemoteCandidate().toString(), 
                            candidatePair.getComponent().getMediaStream().getSdpMediaType()
                        });
                }
                candidatePair.setState(ICECandidatePairState.Failed);
            }
            else 
            {
                // The short-term key is derived from the peer's password on the media stream, and
                // the integrity attribute is validated against it.
                byte[] key = STUN.createShortTermKey(
                    candidatePair.getComponent().getMediaStream().getPeerPassword());
                if (!integrityAttribute.isValid(key))
                {
                    if (Log.getIsDebugEnabled())
                    {
                        Log.debugFormat("Check discarded from {0} to {1} for {2} stream. Message integrity check failed.", 
                            new String[] {
                                candidatePair.getLocalCandidate().toString(), 
                                candidatePair.getRemoteCandidate().toString(), 
                                candidatePair.getComponent().getMediaStream().getSdpMediaType()
                            });
                    }
                    candidatePair.setState(ICECandidatePairState.Failed);
                }
                else 
                {
                    // The XOR-mapped address is the address the peer saw the request arrive from.
                    STUNXorMappedAddressAttribute addressAttribute =
                        e.getResponse().getXorMappedAddress();
                    if (addressAttribute != null)
                    {
                        // If no local candidate matches the mapped address, a new peer-reflexive
                        // candidate is learned. It is built on the checked pair's host candidate
                        // and takes the priority carried in the request that was sent.
                        ICECandidate localCandidate = candidatePair.getComponent().getMediaStream().getCheckList()
                            .findMatchingLocalCandidate(addressAttribute.getIPAddress(), addressAttribute.getPort());
                        if (localCandidate == null)
                        {
                            ICEPeerReflexiveCandidate peerCandidate = 
                                new ICEPeerReflexiveCandidate(addressAttribute.getIPAddress(), addressAttribute.getPort(),
                                    candidatePair.getComponent(), (ICEHostCandidate)candidatePair.getLocalCandidate().getHostCandidate());
                            peerCandidate.setPriority(e.getRequest().getPriority().getPriority());
                            ICECandidatePair[] newCandidatePairs = null;
                            // addCandidate reports the pairs it creates through this Holder
                            // out-parameter, which is read back after the call.
                            Holder<ICECandidatePair[]> newCandidatePairsHolder = new Holder<ICECandidatePair[]>(newCandidatePairs);
                            candidatePair.getComponent().addCandidate(peerCandidate, _agent, newCandidatePairsHolder);
                            newCandidatePairs = newCandidatePairsHolder.getValue();
                            if (Log.getIsDebugEnabled())
                            {
                                Log.debugFormat("Learned new local peer reflexive candidate {0} for {1} stream.", 
                                    new String[] { 
                                        peerCandidate.toString(), 
                                        candidatePair.getComponent().getMediaStream().getSdpMediaType() 
                                    });
                            }
                            localCandidate = peerCandidate;
                        }
                        // The valid pair joins the mapped local candidate with the original remote
                        // candidate. It may differ from the pair that was checked when the mapped
                        // address is not the checked pair's local candidate.
                        ICECandidatePair newCandidatePair = new ICECandidatePair(localCandidate,
                            candidatePair.getRemoteCandidate(), candidatePair.getComponent());
                        ICECandidatePair matchingCandidatePair = null;
                        // If an equal pair already exists in the check list, that instance is
                        // reused so its state stays shared; only a truly new pair gets a priority
                        // computed from the agent's role.
                        for (ICECandidatePair pair : candidatePair.getComponent().getMediaStream().getCheckList().getCandidatePairs())
                        {
                            if (newCandidatePair.equals(pair))
                            {
                                matchingCandidatePair = pair;
                                break;
                            }
                        }
                        if (matchingCandidatePair != null)
                        {
                            newCandidatePair = matchingCandidatePair;
                        }
                        else
                        {
                            newCandidatePair.setPriority(_agent.getRole());
                        }
                        // The valid pair is flagged and added to the valid list, the checked pair
                        // is linked to it, and only then is the checked pair marked Succeeded.
                        newCandidatePair.setValid(true);
                        candidatePair.getComponent().getMediaStream().getValidList().addCandidatePair(newCandidatePair);
                        candidatePair.setValidPair(newCandidatePair);
                        candidatePair.setState(ICECandidatePairState.Succeeded);
                        // Nomination follows the role. A controlling agent nominates when its own
                        // request carried USE-CANDIDATE, and a controlled agent when USE-CANDIDATE
                        // was earlier received for the checked pair. Both branches start DTLS if
                        // the stream uses it and then call concludeProcessing; otherwise the pair
                        // stays valid but not nominated.
                        if (_agent.getRole() == ICEAgentRole.Controlling && 
                            e.getRequest().getUseCandidate() != null)
                        {
                            newCandidatePair.setNominated(true);
                            if (Log.getIsDebugEnabled())
                            {
                                Log.debugFormat("Nominated {0} for {1} stream.", 
                                    new String[] {
                                        newCandidatePair.toString(),
                                        newCandidatePair.getComponent().getMediaStream().getSdpMediaType()
                                    });
                            }
                            if (newCandidatePair.getComponent().getMediaStream().getUseDtls())
                            {
                                newCandidatePair.getComponent().getMediaStream().startDtls();
                            }
                            _agent.concludeProcessing();
                        }
                        else if (_agent.getRole() == ICEAgentRole.Controlled && 
                            candidatePair.getUseCandidateReceived())
                        {
                            newCandidatePair.setNominated(true);
                            if (Log.getIsDebugEnabled())
                            {
                                Log.debugFormat("Peer nominated {0} for {1} stream.", 
                                    new String[] {
                                        newCandidatePair.toString(),
                                        newCandidatePair.getComponent().getMediaStream().getSdpMediaType()
                                    });
                            }
                            if (newCandidatePair.getComponent().getMediaStream().getUseDtls())
                            {
                                newCandidatePair.getComponent().getMediaStream().startDtls();
                            }
                            _agent.concludeProcessing();
                        }
                    }
                    else
                    {
                        // A response without an XOR-mapped address yields no usable local address,
                        // so the pair fails.
                        if (Log.getIsDebugEnabled())
                        {
                            Log.debugFormat("Check discarded from {0} to {1} for {2} stream. XOR-mapped address not found.", 
                                new String[] {
                                    candidatePair.getLocalCandidate().toString(), 
                                    candidatePair.getRemoteCandidate().toString(), 
                                    candidatePair.getComponent().getMediaStream().getSdpMediaType()
                                });
                        }
                        candidatePair.setState(ICECandidatePairState.Failed);
                    }
                }
            }
        }
        else
        {
            // Reached when the response came from an address other than the remote candidate's.
            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("Check discarded from {0} to {1} for {2} stream. Remote address {3} was unexpected.", 
                    new String[] {
                        candidatePair.getLocalCandidate().toString(), 
                        candidatePair.getRemoteCandidate().toString(), 
                        candidatePair.getComponent().getMediaStream().getSdpMediaType(), 
                        e.getRemoteAddress().toString()
                    });
            }
            candidatePair.setState(ICECandidatePairState.Failed);
        }
    }

    /**
     * Does nothing while already running. After stop, a later call creates and starts a new
     * thread, since _thread is replaced each time.
     */
    public void start()
        throws Exception, TLSFatalAlert
    {
        if (!getIsRunning())
        {
            _running = true;
            _thread = new ManagedThread(new SingleAction<ManagedThread>()
            {
                public void invoke(ManagedThread thread)
                {
                    try
                    {
                        loop(thread);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });
            _thread.setIsBackground(true);
            _thread.start();
        }
    }

    /**
     * Only clears the flag and does not wait. The loop exits after finishing its current pass,
     * including the 20 ms sleep, and pending requests are cancelled at their next before-send
     * callback.
     */
    public void stop()
    {
        _running = false;
    }

}
