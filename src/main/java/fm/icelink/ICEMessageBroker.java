/*
 * Routes ICE and STUN traffic for one host candidate over either a UdpSocket or a
 * VirtualUdpSocket. A receive loop takes in datagrams and unwraps TURN data indications. Each
 * packet then goes out as DTLS, as plain data, as an incoming binding request, or as a response
 * matched to a pending request by the Base64 form of its transaction id. Outgoing requests are
 * stored in the pending map and wrapped in a TURN send indication when a relay is given. A
 * per-request TimeoutTimer retransmits them with doubling delays, and its stop() result decides
 * whether a response, a send failure or a send exception may finish the request. The host
 * candidate is asked before each send and is told of each received packet.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.HashMap;

class ICEMessageBroker {
    /**
     * Base delay passed to TimeoutTimer.start in sendRequest. Attempt n waits this value times
     * 2^min(n,16), so attempt 0 waits 100, attempt 3 waits 800, and attempt 16 or later waits
     * 6553600.
     */
    private static int _retransmissionTimeout = 100;

    /**
     * Key under which each request's TimeoutTimer is kept in the request's dynamic values. The
     * receive, send-failure and send paths read it back to stop the timer.
     */
    private String _timerKey = "fm.timer";

    private UdpSocket _socket;

    public UdpSocket getSocket() {
        return _socket;
    }

    private VirtualUdpSocket _virtualSocket;

    public VirtualUdpSocket getVirtualSocket() {
        return _virtualSocket;
    }

    /**
     * Either socket counts: if both are set and either one reports closed, the broker is closed. A
     * socket that was never set (null) is skipped.
     */
    public boolean getIsClosed() {
        return (getSocket() != null && getSocket().getIsClosed()) || (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
    }

    private ICEHostCandidate _hostCandidate;

    /**
     * At least one socket and a host candidate are required. When both sockets are given, every
     * I/O path checks getSocket() first, so the UdpSocket is used and the virtual socket is only
     * consulted by getIsClosed. The three receive handlers are wrapped so that any exception they
     * throw is swallowed inside the socket callback and never propagates out of it.
     */
    public ICEMessageBroker(final UdpSocket socket,final VirtualUdpSocket virtualSocket,final ICEHostCandidate hostCandidate) throws Exception,TLSFatalAlert
    {
        if(socket == null && virtualSocket == null)
            throw new Exception("socket cannot be null.");

        if(hostCandidate == null)
            throw new Exception("hostCandidate cannot be null.");

        setSocket(socket);
        setVirtualSocket(virtualSocket);
        _hostCandidate = hostCandidate;

        this._listenReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs>() {
          public void invoke(UdpReceiveSuccessArgs e) {

						try { listenReceiveSuccess(e);
						} catch(Exception __ex) { }
					}
        };
        this._listenReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs>() {
          public void invoke(UdpReceiveFailureArgs e) {

						try { listenReceiveFailure(e);
						} catch(Exception __ex) { }
					}
        };
        this._listenReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs>() {
          public void invoke(UdpReceiveCompleteArgs e) {

						try { listenReceiveComplete(e);
						} catch(Exception __ex) { }
					}
        };
    }

    /**
     * Requests awaiting a response, keyed by the Base64 text of their transaction id and guarded
     * by _transactionsLock. sendRequest adds entries; cleanup removes them on success or failure,
     * and after that a late response no longer matches.
     */
    private HashMap<String,ICESendRequestArgs> _pendingTransactions = new HashMap<String,ICESendRequestArgs>();

    private SingleAction<UdpReceiveSuccessArgs> _listenReceiveSuccessEvent;
    private SingleAction<UdpReceiveFailureArgs> _listenReceiveFailureEvent;
    private SingleAction<UdpReceiveCompleteArgs> _listenReceiveCompleteEvent;

    private Object _transactionsLock = new Object();
    private boolean _listening = false;
    private Object _listeningLock = new Object();
    /**
     * Created lazily on the first listen and reused for every later receive, so the same three
     * handlers serve both synchronous and asynchronous completions.
     */
    private UdpReceiveArgs _listenArgs = null;

    /**
     * Removes the request's pending entry if present. An absent key is a no-op, so calling this
     * more than once for the same request is harmless.
     */
    private void cleanup(STUNMessage request)
    {
        String key = Convert.toBase64String(request.getTransactionId());
        synchronized(_transactionsLock)
        {
            if(_pendingTransactions.containsKey(key))
            {
                HashMapExtensions.remove(_pendingTransactions, key);
            }
        }
    }

    /**
     * Runs from startListening and again from every asynchronous receive completion. Receiving
     * therefore continues until the socket closes, alternating between this synchronous loop and
     * callbacks.
     */
    private void doListen() throws Exception
    {
        // Keep receiving as long as receives complete synchronously.
        while(!getIsClosed() && listen()) { ; }
    }

    /**
     * Returns true only when a receive completed synchronously and was dispatched here, which
     * tells doListen to receive again. Returns false when the receive is pending and the callbacks
     * will take over, or when an error closed the socket.
     */
    private boolean listen() throws Exception
    {
        try
        {
            if(_listenArgs == null)
            {
                UdpReceiveArgs args = new UdpReceiveArgs(null);
                args.setOnSuccess(_listenReceiveSuccessEvent);
                args.setOnFailure(_listenReceiveFailureEvent);
                args.setOnComplete(_listenReceiveCompleteEvent);
                _listenArgs = args; // We only ever use this 1 instance.
            }

            UdpReceiveSuccessArgs receiveSuccessArgs = null;
            UdpReceiveFailureArgs receiveFailureArgs = null;
            UdpReceiveCompleteArgs receiveCompleteArgs = null;
            if(getSocket() != null)
            {
                final Holder<UdpReceiveSuccessArgs> successHolder = new Holder(receiveSuccessArgs);
                final Holder<UdpReceiveFailureArgs> failureHolder = new Holder(receiveFailureArgs);
                final Holder<UdpReceiveCompleteArgs> completeHolder = new Holder(receiveCompleteArgs);

                // A false result means the receive is pending and the handlers on _listenArgs fire
                // later. A true result means the outcome is already in the holders and must be
                // dispatched here, since no callback will carry it.
                boolean received = getSocket().receiveAsync(_listenArgs, successHolder, failureHolder, completeHolder);
                receiveSuccessArgs = successHolder.getValue();
                receiveFailureArgs = failureHolder.getValue();
                receiveCompleteArgs = completeHolder.getValue();
                if(!received)
                {
                    return false;
                }

                if(receiveSuccessArgs != null)
                {
                    _listenReceiveSuccessEvent.invoke(receiveSuccessArgs);
                    return true;
                }

                // Without success args the synchronous result is treated as a failure. Its handler
                // does nothing, so the loop simply receives again.
                _listenReceiveFailureEvent.invoke(receiveFailureArgs);
                return true;
            }

            // The virtual socket is always treated as asynchronous: its result arrives through the
            // handlers, and listenReceiveComplete restarts doListen.
            getVirtualSocket().receiveAsync(_listenArgs);
            return false; // Break this loop immediately.

        }
        catch(Exception exception)
        {
            // Any exception closes whichever socket is in use. getIsClosed then turns true, which
            // ends doListen and makes later sends return -1 or fail.
            if(Log.getIsDebugEnabled())
            {
                Log.debug(fm.StringExtensions.format("Could not receive on socket. {0}", exception.getMessage()));
            }

            if(getSocket() != null)
            { getSocket().close(); }
            else
            { getVirtualSocket().close(); }

            return false;
        }
    }

    /**
     * Each asynchronous completion re-enters the synchronous receive loop, which keeps listening
     * alive without a dedicated thread.
     */
    private void listenReceiveComplete(UdpReceiveCompleteArgs e) throws Exception
    {
        doListen();
    }

    /**
     * Receive failures are ignored on purpose. Listening still resumes through the completion
     * handler or through the synchronous loop.
     */
    private void listenReceiveFailure(UdpReceiveFailureArgs e)
    {

    }

    /**
     * postProcess may replace the buffer, the address and the relay flag when the packet is a TURN
     * data indication. After unwrapping, non-STUN payloads are split by their first byte, and STUN
     * messages are matched against pending requests.
     */
    private void listenReceiveSuccess(UdpReceiveSuccessArgs e) throws Exception,TLSFatalAlert
    {
        boolean isRelayed = false;
        byte[] buffer = e.getBuffer();
        TransportAddress address = new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort());

        final Holder<byte[]> bufferHolder = new Holder(buffer);
        final Holder<TransportAddress> addressHolder = new Holder(address);
        final BooleanHolder isRelayHolder = new BooleanHolder(isRelayed);

        STUNMessage message = postProcess(buffer, address, bufferHolder, addressHolder, isRelayHolder);

        buffer = bufferHolder.getValue();
        address = addressHolder.getValue();
        isRelayed = isRelayHolder.getValue();

        if(message == null)
        {
            // Java bytes are signed, so only first-byte values 20 to 63 go to DTLS. For example,
            // 22 is routed as DTLS, while 0x80 reads as -128 and is routed as plain data. An empty
            // buffer also goes to plain data.
            if(ArrayExtensions.getLength(buffer) > 0 && (buffer[0] >= 20 && buffer[0] <= 63))
                raiseOnDtls(buffer, address, isRelayed, e.getDiscardedPacketCount());
            else
                raiseOnData(buffer, address, isRelayed, e.getDiscardedPacketCount());
        }
        else
        {
            String key = Convert.toBase64String(message.getTransactionId());
            ICESendRequestArgs args = null;
            synchronized(_transactionsLock)
            {
                final Holder<ICESendRequestArgs> argsHolder = new Holder(args);
                HashMapExtensions.tryGetValue(_pendingTransactions, key, argsHolder);
                args = argsHolder.getValue();
            }

            // An unmatched STUN message is raised only if it is a binding request. Any other
            // unmatched message is dropped, for example a response that arrives after its request
            // was cleaned up.
            if(args == null)
            {
                if(message instanceof STUNBindingRequest)
                {
                    raiseOnRequest(message, address, isRelayed, e.getDiscardedPacketCount());
                }
            }
            else
            {
                TimeoutTimer timer = (TimeoutTimer)args.getDynamicValue(_timerKey);
                // The response is handled only if this attempt's timer was still running. If the
                // timer was already stopped or had fired, the response is ignored, so the request
                // cannot be finished twice here.
                if(timer.stop())
                {
                    // raiseSendRequestSuccess still validates the response and may report it as a
                    // failure instead. Complete is raised in either case.
                    raiseSendRequestSuccess(args, message, address, e.getDiscardedPacketCount());
                    raiseSendRequestComplete(args);
                }
            }
        }
    }

    /**
     * Returns the parsed message and, through the holders, the effective payload, sender and relay
     * flag. For a data indication it returns the parsed inner payload and the peer from
     * XOR-PEER-ADDRESS, with the relay flag set.
     */
    private STUNMessage postProcess(byte[] buffer, TransportAddress address, Holder<byte[]> bufferHolder, Holder<TransportAddress> addressHolder, BooleanHolder isRelayHolder)
    {
        STUNMessage message = null;
        try
        {
            // If parsing throws, message stays null and the packet is passed on unchanged as
            // unrelayed data. If unwrapping an indication throws after parsing succeeded, the
            // indication itself is returned with the original buffer, and listenReceiveSuccess
            // then drops it.
            message = STUNMessage.parseBytes(buffer);
            if(message instanceof STUNDataIndication)
            {
                STUNDataAttribute dataAttribute = message.getData();
                STUNXorPeerAddressAttribute xorPeerAddressAttribute = message.getXorPeerAddress();
                bufferHolder.setValue(dataAttribute.getData());
                addressHolder.setValue(new TransportAddress(xorPeerAddressAttribute.getIPAddress(), xorPeerAddressAttribute.getPort()));
                isRelayHolder.setValue(true);

                // A non-STUN inner payload parses to null, so it is passed on as relayed data from
                // the peer address.
                return STUNMessage.parseBytes(bufferHolder.getValue());
            }
        }
        catch(Exception ex)
        {
            
        }

        // If an error occurs or it wasn't a data indication.
        bufferHolder.setValue(buffer);
        addressHolder.setValue(address);
        isRelayHolder.setValue(false);

        return message;
    }

    /**
     * With a TURN relay, the payload is wrapped in a send indication addressed to the relay. That
     * indication carries the real peer in an XOR-PEER-ADDRESS attribute built with the
     * indication's own transaction id. Without a relay, the buffer and address pass through
     * unchanged.
     */
    private void preProcess(byte[] buffer, TransportAddress address, TransportAddress turnRelay, Holder<byte[]> bufferHolder, Holder<TransportAddress> addressHolder) throws Exception
    {
        byte[] newBuffer = null;
        TransportAddress newAddress = null;

        // Handle TURN send indications.
        if(turnRelay != null)
        {
            STUNSendIndication indication = new STUNSendIndication();
            indication.setXorPeerAddress(new STUNXorPeerAddressAttribute(
                address.getIPAddress(),
                address.getPort(),
                indication.getTransactionId()
            ));
            indication.setData(new STUNDataAttribute(buffer));

            newBuffer = indication.getBytes();
            newAddress = turnRelay;
        }
        else
        {
            newBuffer = buffer;
            newAddress = address;
        }

        bufferHolder.setValue(newBuffer);
        addressHolder.setValue(newAddress);
    }

    /**
     * The raiseOn* methods forward to the host candidate. The constructor rejects a null
     * candidate, so the null checks only matter if _hostCandidate were later cleared.
     */
    private void raiseOnData(byte[] data, TransportAddress remoteAddress, boolean isRelayed, int discardedPacketCount) throws Exception
    {
        if(_hostCandidate != null)
        {
            _hostCandidate.raiseData(data, remoteAddress, isRelayed, discardedPacketCount);
        }
    }

    private void raiseOnDtls(byte[] data, TransportAddress remoteAddress, boolean isRelayed, int discardedPacketCount)
    {
        if(_hostCandidate != null)
        {
            _hostCandidate.raiseDtls(data, remoteAddress, isRelayed, discardedPacketCount);
        }
    }

    private void raiseOnRequest(STUNMessage request, TransportAddress remoteAddress, boolean isRelayed, int discardedPacketCount) throws Exception,TLSFatalAlert
    {
        if(_hostCandidate != null)
        {
            _hostCandidate.raiseRequest(request, remoteAddress, isRelayed, discardedPacketCount);
        }
    }

    /**
     * The candidate's result decides whether sendData proceeds. With no candidate the send is
     * allowed.
     */
    private boolean raiseOnSendData(byte[] data, TransportAddress address, TransportAddress turnRelay) throws Exception
    {
        if(_hostCandidate != null)
        {
            return _hostCandidate.raiseSendData(data, address, turnRelay);
        }
        return true;
    }

    private boolean raiseOnSendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
    {
        if(_hostCandidate != null)
        {
            return _hostCandidate.raiseSendRequest(sendRequestArgs);
        }
        return true;
    }

    private boolean raiseOnSendResponse(ICESendResponseArgs sendResponseArgs) throws Exception
    {
        if(_hostCandidate != null)
        {
            return _hostCandidate.raiseSendResponse(sendResponseArgs);
        }
        return true;
    }

    /**
     * Returns false when the OnBeforeSend callback sets Cancel. sendRequest then does nothing at
     * all, and no failure or complete event is raised, unlike a veto from the host candidate.
     */
    private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs)
    {
        if(sendRequestArgs.getOnBeforeSend() != null)
        {
            ICESendRequestBeforeSendArgs args = new ICESendRequestBeforeSendArgs();
            args.setMessageBroker(this);
            args.setRequest(sendRequestArgs.getRequest());
            args.setAddress(sendRequestArgs.getAddress());
            args.setAttempt(sendRequestArgs.getAttempt());
            args.setTurnRelay(sendRequestArgs.getTurnRelay());
            args.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            args.setCancel(false);

            sendRequestArgs.getOnBeforeSend().invoke(args);
            return !args.getCancel();
        }
        return true;
    }

    private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs)
    {
        if(sendRequestArgs.getOnComplete() != null)
        {
            ICESendRequestCompleteArgs args = new ICESendRequestCompleteArgs();
            args.setMessageBroker(this);
            args.setRequest(sendRequestArgs.getRequest());
            args.setAddress(sendRequestArgs.getAddress());
            args.setAttempt(sendRequestArgs.getAttempt());
            args.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            args.setTurnRelay(sendRequestArgs.getTurnRelay());
            args.setDynamicProperties(sendRequestArgs.getDynamicProperties());

            sendRequestArgs.getOnComplete().invoke(args);
        }
    }

    /**
     * The pending entry is removed before the callback runs, so a response that arrives later is
     * treated as unmatched. stopped is true only when the host candidate vetoed the send.
     */
    private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception ex, boolean stopped)
    {
        cleanup(sendRequestArgs.getRequest());
        if(sendRequestArgs.getOnFailure() != null)
        {
            ICESendRequestFailureArgs args = new ICESendRequestFailureArgs();
            args.setMessageBroker(this);
            args.setRequest(sendRequestArgs.getRequest());
            args.setAddress(sendRequestArgs.getAddress());
            args.setAttempt(sendRequestArgs.getAttempt());
            args.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            args.setTurnRelay(sendRequestArgs.getTurnRelay());
            args.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            args.setException(ex);
            args.setStopped(stopped);

            sendRequestArgs.getOnFailure().invoke(args);
        }
    }

    /**
     * Success is reported only after validateResponse passes. A wrong type, a mismatched id or an
     * error response becomes a failure with stopped false.
     */
    private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress, int discardedPacketCount)
    {
        Exception exception = validateResponse(sendRequestArgs, response, remoteAddress);
        if(exception == null)
        {
            cleanup(sendRequestArgs.getRequest());

            if(sendRequestArgs.getOnSuccess() != null)
            {
                ICESendRequestSuccessArgs args = new ICESendRequestSuccessArgs();
                args.setMessageBroker(this);
                args.setRequest(sendRequestArgs.getRequest());
                args.setAddress(sendRequestArgs.getAddress());
                args.setAttempt(sendRequestArgs.getAttempt());
                args.setMaxAttempts(sendRequestArgs.getMaxAttempts());
                args.setTurnRelay(sendRequestArgs.getTurnRelay());
                args.setDynamicProperties(sendRequestArgs.getDynamicProperties());
                args.setResponse(response);
                args.setRemoteAddress(remoteAddress);
                args.setDiscardedPacketCount(discardedPacketCount);

                sendRequestArgs.getOnSuccess().invoke(args);
            }
        }
        else
        {
            raiseSendRequestFailure(sendRequestArgs, exception, false);
        }
    }

    /**
     * Unlike the request events, the response events carry no broker reference and no attempt
     * counts.
     */
    private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs)
    {
        if(sendResponseArgs.getOnComplete() != null)
        {
            ICESendResponseCompleteArgs args = new ICESendResponseCompleteArgs();
            args.setResponse(sendResponseArgs.getResponse());
            args.setAddress(sendResponseArgs.getAddress());
            args.setTurnRelay(sendResponseArgs.getTurnRelay());
            args.setDynamicProperties(sendResponseArgs.getDynamicProperties());

            sendResponseArgs.getOnComplete().invoke(args);
        }
    }

    private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception ex)
    {
        if(sendResponseArgs.getOnFailure() != null)
        {
            ICESendResponseFailureArgs args = new ICESendResponseFailureArgs();
            args.setResponse(sendResponseArgs.getResponse());
            args.setAddress(sendResponseArgs.getAddress());
            args.setTurnRelay(sendResponseArgs.getTurnRelay());
            args.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            args.setException(ex);

            sendResponseArgs.getOnFailure().invoke(args);
        }
    }

    private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs)
    {
        if(sendResponseArgs.getOnSuccess() != null)
        {
            ICESendResponseSuccessArgs args = new ICESendResponseSuccessArgs();
            args.setResponse(sendResponseArgs.getResponse());
            args.setAddress(sendResponseArgs.getAddress());
            args.setTurnRelay(sendResponseArgs.getTurnRelay());
            args.setDynamicProperties(sendResponseArgs.getDynamicProperties());

            sendResponseArgs.getOnSuccess().invoke(args);
        }
    }

    /**
     * Sends synchronously and returns the socket's send result. It returns -1 when the host
     * candidate vetoes the send, when the socket is closed, or when sending throws. A throw also
     * closes the socket.
     */
    public int sendData(byte[] buffer, TransportAddress address, TransportAddress turnRelay) throws Exception
    {
        if(buffer == null)
            throw new Exception("buffer cannot be null.");

        if(address == null)
            throw new Exception("address cannot be null.");

        if(raiseOnSendData(buffer, address, turnRelay))
        {
            if(getIsClosed())
            {
                return -1;
            }

            try
            {
                final Holder<byte[]> bufferHolder = new Holder(buffer);
                final Holder<TransportAddress> addressHolder = new Holder(address);
                preProcess(buffer, address, turnRelay, bufferHolder, addressHolder);

                buffer = bufferHolder.getValue();
                address = addressHolder.getValue();

                if(getSocket() != null)
                {
                    return getSocket().send(buffer, address.getIPAddress(), address.getPort());
                }
                else
                {
                    return getVirtualSocket().send(buffer, address.getIPAddress(), address.getPort());
                }
            }
            catch(Exception exception)
            {
                if(Log.getIsDebugEnabled())
                {
                    Log.debug("Could not send on socket.", exception);
                }

                if(getSocket() != null)
                { getSocket().close(); }
                else
                { getVirtualSocket().close(); }

                return -1;
            }
        }
        return -1;
    }

    /**
     * The order of steps matters. OnBeforeSend may cancel silently; the host candidate may stop
     * the request, which raises failure with stopped true and then complete. Otherwise the timer
     * starts before the send, so a lost packet still leads to a retry, and the request is stored
     * before its bytes go out, so even an immediate response finds it. Retransmissions re-enter
     * here from the timer with a higher attempt number.
     */
    public void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
    {
        if(sendRequestArgs == null)
        {
            throw new Exception("sendRequestArgs cannot be null.");
        }

        if(raiseSendRequestBeforeSend(sendRequestArgs))
        {
            if(raiseOnSendRequest(sendRequestArgs))
            {
                // Assign timer.
                int exponent = MathAssistant.min(sendRequestArgs.getAttempt(), 16);
                // The exponent is the attempt number capped at 16. Attempt 2, for example, starts
                // a 100 * 4 = 400 timer that calls sendRequestTimeoutCallback with these args as
                // its state.
                TimeoutTimer timer = new TimeoutTimer(new SingleAction<Object>() {
                    public void invoke(Object state) {

						try { sendRequestTimeoutCallback(state);
						} catch(Exception __ex) { }
					}
                }, sendRequestArgs);
                // The timeout doubles with each attempt.
                timer.start(_retransmissionTimeout * (int)MathAssistant.pow(2, exponent));
                // Replaces the previous attempt's timer, so only the newest timer decides which
                // path finishes the request.
                sendRequestArgs.setDynamicValue(_timerKey, timer);

                try
                {
                    if(getIsClosed())
                    {
                        throw new Exception("Socket closed.");
                    }

                    // Store request.
                    String transactionId = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());

                    synchronized(_transactionsLock)
                    {
                        // A retransmission keeps the same transaction id, so this put overwrites
                        // the earlier entry instead of adding a duplicate.
                        HashMapExtensions.getItem(_pendingTransactions).put(transactionId, sendRequestArgs);
                    }

                    // Send data.
                    byte[] buffer = sendRequestArgs.getRequest().getBytes();
                    TransportAddress address = sendRequestArgs.getAddress();

                    final Holder<byte[]> bufferHolder = new Holder(buffer);
                    final Holder<TransportAddress> addressHolder = new Holder(address);
                    preProcess(buffer, address, sendRequestArgs.getTurnRelay(), bufferHolder, addressHolder);
                    buffer = bufferHolder.getValue();
                    address = addressHolder.getValue();

                    if(getSocket() != null)
                    {
                        // The request args are the send state so sendRequestFailure can recover
                        // the timer. No success handler is set, because a request succeeds only
                        // when its response arrives.
                        UdpSendArgs args = new UdpSendArgs(buffer, address.getIPAddress(), address.getPort(), sendRequestArgs);
                        args.setOnFailure(new SingleAction<UdpSendFailureArgs>() {
                          public void invoke(UdpSendFailureArgs e) {

								try { sendRequestFailure(e);
								} catch(Exception __ex) { }
							}
                        });

                        getSocket().sendAsync(args);
                    }
                    else
                    {
                        UdpSendArgs args = new UdpSendArgs(buffer, address.getIPAddress(), address.getPort(), sendRequestArgs);
                        args.setOnFailure(new SingleAction<UdpSendFailureArgs>() {
                          public void invoke(UdpSendFailureArgs e) {

								try { sendRequestFailure(e);
								} catch(Exception __ex) { }
							}
                        });

                        getVirtualSocket().sendAsync(args);
                    }
                }
                catch(Exception exception)
                {
                    // Failure is raised only if this path stopped the timer first. If the timer
                    // had already fired or was stopped, that other path owns the outcome.
                    if(timer.stop())
                    {
                        raiseSendRequestFailure(sendRequestArgs, new Exception(fm.StringExtensions.format("Could not send request. {0}", exception.getMessage()), exception), false);
                        raiseSendRequestComplete(sendRequestArgs);
                    }
                }
            }
            else
            {
                raiseSendRequestFailure(sendRequestArgs, new Exception("Request stopped before sending."), true);
                raiseSendRequestComplete(sendRequestArgs);
            }
        }
    }

    /**
     * Runs when an asynchronous request send fails. It finishes the request only if it wins the
     * timer stop, and it reports "Socket closed." instead of the socket's own exception when the
     * broker has closed.
     */
    private void sendRequestFailure(UdpSendFailureArgs e)
    {
        ICESendRequestArgs state = (ICESendRequestArgs)e.getState();

        TimeoutTimer timer = (TimeoutTimer)state.getDynamicValue(_timerKey);

        if(timer.stop())
        {
            Exception innerException = e.getException();
            if(getIsClosed())
            {
                innerException = new Exception("Socket closed.");
            }

            raiseSendRequestFailure(state, new Exception(fm.StringExtensions.format("Could not send request. {0}", innerException.getMessage()), innerException), false);
            raiseSendRequestComplete(state);
        }
    }

    /**
     * Runs when an attempt's timer fires. Starting from attempt 0 with MaxAttempts 3, timeouts
     * resend at attempts 1, 2 and 3. The next timeout fails the request with "Request timed out."
     * and leaves the attempt at 4. MaxAttempts of zero or less retries without limit. The timer
     * has already fired here, so this path does not call stop().
     */
    private void sendRequestTimeoutCallback(Object state) throws Exception
    {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)state;

        // Retransmit.
        int attempt = sendRequestArgs.getAttempt() + 1;
        if(sendRequestArgs.getMaxAttempts() > 0 &&
        sendRequestArgs.getAttempt() >= sendRequestArgs.getMaxAttempts())
        {
            sendRequestArgs.setAttempt(attempt);

            raiseSendRequestFailure(sendRequestArgs, new Exception("Request timed out."), false);
            raiseSendRequestComplete(sendRequestArgs);
        }
        else
        {
            sendRequestArgs.setAttempt(attempt);

            sendRequest(sendRequestArgs);
        }
    }

    /**
     * Responses are sent once, with no timer, no pending entry and no retransmission. A veto from
     * the host candidate raises nothing. A synchronous exception raises failure and then complete.
     */
    public void sendResponse(ICESendResponseArgs sendResponseArgs) throws Exception
    {
        if(sendResponseArgs == null)
        {
            throw new Exception("sendResponseArgs cannot be null.");
        }

        if(raiseOnSendResponse(sendResponseArgs))
        {
            try
            {
                if(getIsClosed())
                {
                    throw new Exception("Socket closed.");
                }

                // Send data.
                byte[] buffer = sendResponseArgs.getResponse().getBytes();
                TransportAddress address = sendResponseArgs.getAddress();

                final Holder<byte[]> bufferHolder = new Holder(buffer);
                final Holder<TransportAddress> addressHolder = new Holder(address);
                preProcess(buffer, address, sendResponseArgs.getTurnRelay(), bufferHolder, addressHolder);
                buffer = bufferHolder.getValue();
                address = addressHolder.getValue();

                if(getSocket() != null)
                {
                    // Success and failure handlers are both set, so every asynchronous send ends
                    // in exactly one of them and then complete.
                    UdpSendArgs args = new UdpSendArgs(buffer, address.getIPAddress(), address.getPort(), sendResponseArgs);
                    args.setOnSuccess(new SingleAction<UdpSendSuccessArgs>() {
                      public void invoke(UdpSendSuccessArgs e) {

							try { sendResponseSuccess(e);
							} catch(Exception __ex) { }
						}
                    });
                    args.setOnFailure(new SingleAction<UdpSendFailureArgs>() {
                      public void invoke(UdpSendFailureArgs e) {

							try { sendResponseFailure(e);
							} catch(Exception __ex) { }
						}
                    });

                    getSocket().sendAsync(args);
                }
                else
                {
                    UdpSendArgs args = new UdpSendArgs(buffer, address.getIPAddress(), address.getPort(), sendResponseArgs);
                    args.setOnSuccess(new SingleAction<UdpSendSuccessArgs>() {
                      public void invoke(UdpSendSuccessArgs e) {

							try { sendResponseSuccess(e);
							} catch(Exception __ex) { }
						}
                    });
                    args.setOnFailure(new SingleAction<UdpSendFailureArgs>() {
                      public void invoke(UdpSendFailureArgs e) {

							try { sendResponseFailure(e);
							} catch(Exception __ex) { }
						}
                    });

                    getVirtualSocket().sendAsync(args);
                }
            }
            catch(Exception exception)
            {
                raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not send response. {0}", exception.getMessage()), exception));
                raiseSendResponseComplete(sendResponseArgs);
            }
        }
    }

    /**
     * Like sendRequestFailure, it substitutes "Socket closed." when the broker has closed. There
     * is no timer here, so it always raises failure and then complete.
     */
    private void sendResponseFailure(UdpSendFailureArgs e)
    {
        ICESendResponseArgs state = (ICESendResponseArgs)e.getState();

        Exception innerException = e.getException();
        if(getIsClosed())
        {
            innerException = new Exception("Socket closed.");
        }

        raiseSendResponseFailure(state, new Exception(fm.StringExtensions.format("Could not end sending response. {0}", innerException.getMessage()), innerException));
        raiseSendResponseComplete(state);
    }

    private void sendResponseSuccess(UdpSendSuccessArgs e)
    {
        ICESendResponseArgs state = (ICESendResponseArgs)e.getState();

        raiseSendResponseSuccess(state);
        raiseSendResponseComplete(state);
    }

    private void setSocket(UdpSocket value)
    {
        _socket = value;
    }

    private void setVirtualSocket(VirtualUdpSocket value)
    {
        _virtualSocket = value;
    }

    /**
     * Only the first call starts receiving; _listening is never reset, so later calls return at
     * once. The loop runs on the caller's thread until a receive goes asynchronous.
     */
    public void startListening() throws Exception
    {
        synchronized(_listeningLock)
        {
            if(_listening)
            {
                return;
            }
            _listening = true;
        }
        doListen();
    }

    /**
     * Returns null when the response is acceptable. Only binding requests require a binding
     * response type; other request types skip that check.
     */
    private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
    {
        if((sendRequestArgs.getRequest() instanceof STUNBindingRequest) && !(response instanceof STUNBindingResponse))
        {
            return new STUNInvalidResponseTypeException("Response type is invalid.");
        }

        // The pending map already matched the Base64 id, and this loop confirms it byte by byte
        // over the request id's length.
        for(int i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
        {
            if(sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i])
            {
                return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
            }
        }

        // An error response becomes the exception for its error code, or an unknown-code exception
        // when createException returns null. An error response with no error code attribute gets
        // its own exception.
        STUNMessageType messageType = response.getMessageType();
        if(messageType == STUNMessageType.ErrorResponse)
        {
            STUNErrorCodeAttribute attr = response.getErrorCode();
            if(attr == null)
            {
                return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
            }
            else
            {
                STUNException ex = STUNException.createException(attr.getCode(), response);
                if(ex != null)
                    return ex;
                else
                    return new STUNUnknownErrorCodeException(fm.StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(attr.getCode())), attr.getCode());
            }
        }

        return null;
    }
}
