/*
 * Answers STUN Binding requests without credentials and runs TURN for UDP clients. Allocate,
 * Refresh and CreatePermission requests pass the long-term credential check before process handles
 * them. Send indications go out through the client's allocation, and data arriving at an
 * allocation comes back as Data indications. start binds a UDP socket or a virtual one and listen
 * keeps receiving on it; all replies leave through that socket. Each of the password, nonce and
 * allocation maps is accessed only inside a lock on itself, because receives and allocation
 * callbacks share them.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.BooleanHolder;
import fm.DateExtensions;
import fm.Guid;
import fm.Holder;
import fm.Log;
import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A STUN (RFC 5389) and TURN (RFC 5766) server over UDP or a virtual adapter: long-term
 * credentials for one realm, one TURNAllocation per client on a relay socket of its own.
 */
public class TURNServer
{
    private String _realm;
    private HashMap<String, String> _passwords = new HashMap<String, String>();
    /**
     * Each issued nonce, mapped to the time it stops being accepted.
     */
    private HashMap<String, Date> _nonces = new HashMap<String, Date>();
    /**
     * One allocation per client source address and port; getAllocation, process and
     * removeAllocation all look it up by that key.
     */
    private HashMap<TransportAddress, TURNAllocation> _allocations = new HashMap<TransportAddress, TURNAllocation>();
    /**
     * start sets one of _socket and _virtualSocket; the methods below use _socket whenever it is
     * set and the virtual socket otherwise.
     */
    private UdpSocket _socket;
    private VirtualAdapter _adapter;
    private VirtualUdpSocket _virtualSocket;
    /**
     * Reused for every receive, so its callbacks are registered only once.
     */
    private UdpReceiveArgs _receiveArgs;

    public TURNServer(String realm)
    {
        _realm = realm;
    }

    public void addUser(String username, String password)
    {
        synchronized (_passwords)
        {
            _passwords.put(username, password);
        }
    }

    public String getIPAddress()
    {
        // Call only after start, since both sockets are null before it.
        return _socket != null ? _socket.getLocalIPAddress() : _virtualSocket.getLocalIPAddress();
    }

    public int getPort()
    {
        return _socket != null ? _socket.getLocalPort() : _virtualSocket.getLocalPort();
    }

    /**
     * Port 0 takes a free port.
     */
    public void start(String ipAddress, int port) throws Exception
    {
        _socket = bind(ipAddress, port);
        listen();
    }

    public void start(VirtualAdapter adapter, int port) throws Exception
    {
        _adapter = adapter;
        _virtualSocket = bindVirtual(port);
        listen();
    }

    public void stop()
    {
        if (_socket != null)
        {
            _socket.close();
        }
        else if (_virtualSocket != null)
        {
            _virtualSocket.close();
        }
        synchronized (_allocations)
        {
            for (TURNAllocation allocation : _allocations.values())
            {
                allocation.close();
            }
            _allocations.clear();
        }
    }

    private UdpSocket bind(String ipAddress, int port) throws Exception
    {
        // The flag passed is whether the address contains a colon, as IPv6 literals do.
        UdpSocket socket = new UdpSocket(ipAddress.indexOf(':') >= 0);
        BooleanHolder portInUse = new BooleanHolder(false);
        socket.bind(ipAddress, port, portInUse);
        // A port already taken is reported through the holder rather than thrown by bind, so it is
        // turned into an exception here.
        if (portInUse.getValue())
        {
            throw new Exception("Port in use.");
        }
        return socket;
    }

    private VirtualUdpSocket bindVirtual(int port) throws Exception
    {
        VirtualUdpSocket socket = new VirtualUdpSocket(_adapter);
        socket.bind(null, port);
        return socket;
    }

    /**
     * Receives until a receive goes async; its callbacks then handle the datagram and go on.
     */
    private void listen()
    {
        if (_receiveArgs == null)
        {
            // The success callback handles a datagram that arrived asynchronously, and the
            // completion callback calls listen again so receiving resumes.
            _receiveArgs = new UdpReceiveArgs(null);
            _receiveArgs.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>() { public void invoke(UdpReceiveSuccessArgs e) { receive(e); } });
            _receiveArgs.setOnComplete(new SingleAction<UdpReceiveCompleteArgs>() { public void invoke(UdpReceiveCompleteArgs e) { listen(); } });
        }
        try
        {
            if (_socket == null)
            {
                // The virtual socket is driven only by the callbacks, so one call per listen is
                // enough.
                _virtualSocket.receiveAsync(_receiveArgs);
                return;
            }
            Holder<UdpReceiveSuccessArgs> success = new Holder<UdpReceiveSuccessArgs>(null);
            // The holders collect an inline result; only a successful one carries a datagram to
            // handle.
            while (_socket.receiveAsync(_receiveArgs, success, new Holder<UdpReceiveFailureArgs>(null), new Holder<UdpReceiveCompleteArgs>(null)))
            {
                if (success.getValue() != null)
                {
                    receive(success.getValue());
                }
            }
        }
        catch (Exception ex)
        {
            // Closed by stop.
        }
    }

    private void receive(UdpReceiveSuccessArgs e)
    {
        // The sender's address and port identify the client and its allocation.
        TransportAddress client = new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort());
        try
        {
            STUNMessage message = STUNMessage.parseBytes(e.getBuffer());
            if (message instanceof STUNBindingRequest)
            {
                // Binding needs no credentials; the response echoes the transaction ID and gives
                // the sender's address as XOR-MAPPED-ADDRESS.
                STUNMessage response = STUNMessage.createSiblingMessage(message.getClass(), STUNMessageType.SuccessResponse, message.getTransactionId());
                response.setXorMappedAddress(new STUNXorMappedAddressAttribute(client.getIPAddress(), client.getPort(), message.getTransactionId()));
                send(response, null, client);
            }
            else if (message instanceof STUNSendIndication)
            {
                // Indications get no reply, so a Send with no allocation, peer address or data is
                // dropped silently.
                TURNAllocation allocation = getAllocation(client);
                STUNXorPeerAddressAttribute peer = message.getXorPeerAddress();
                // Without a permission the data is dropped (RFC 5766 section 10.2).
                if (allocation != null && peer != null && message.getData() != null && allocation.hasPermission(peer.getIPAddress()))
                {
                    allocation.sendData(message.getData().getData(), new TransportAddress(peer.getIPAddress(), peer.getPort()), new Holder<Exception>(null));
                }
            }
            else if (message instanceof STUNAllocateRequest || message instanceof STUNRefreshRequest || message instanceof STUNCreatePermissionRequest)
            {
                // The same key then signs the response that process builds, whether it is a
                // success or an error.
                byte[] key = authenticate(message, client);
                if (key != null)
                {
                    send(process(message, client), key, client);
                }
            }
            else if (message != null && message.getMessageType() == STUNMessageType.Request)
            {
                // Other requests get a 400; responses, other indications and a null parse result
                // get nothing.
                send(createError(message, 400, "Bad Request", false), null, client);
            }
        }
        catch (Exception ex)
        {
            // A failure while handling one datagram is logged here, so the listen loop goes on
            // receiving.
            Log.debug("TURN server could not handle a message.", ex);
        }
    }

    /**
     * The long-term credential checks of RFC 5389 section 10.2.2; null once an error was sent.
     */
    private byte[] authenticate(STUNMessage request, TransportAddress client) throws Exception
    {
        STUNMessageIntegrityAttribute integrity = request.getMessageIntegrity();
        if (integrity == null)
        {
            // A request without MESSAGE-INTEGRITY is challenged with the realm and a fresh nonce
            // from createError.
            send(createError(request, 401, "Unauthorized", true), null, client);
            return null;
        }
        if (request.getUsername() == null || request.getRealm() == null || request.getNonce() == null)
        {
            send(createError(request, 400, "Bad Request", false), null, client);
            return null;
        }
        Date expires;
        synchronized (_nonces)
        {
            expires = _nonces.get(request.getNonce().getValue());
        }
        // A nonce the server never issued and an expired one both get a 438 with a new nonce, so
        // the client can retry with it.
        if (expires == null || DateExtensions.getUtcNow().after(expires))
        {
            send(createError(request, 438, "Stale Nonce", true), null, client);
            return null;
        }
        String username = request.getUsername().getValue(), password;
        synchronized (_passwords)
        {
            password = _passwords.get(username);
        }
        // The key is derived with the server's own realm; an unknown user yields no key and gets
        // the same 401 as a wrong password.
        byte[] key = (password == null) ? null : STUN.createLongTermKey(username, _realm, password);
        if (key == null || !integrity.isValid(key))
        {
            send(createError(request, 401, "Unauthorized", true), null, client);
            return null;
        }
        return key;
    }

    private STUNMessage process(STUNMessage request, TransportAddress client) throws Exception
    {
        // The lookup is by source address, so a client whose address or port changes finds no
        // allocation.
        TURNAllocation allocation = getAllocation(client);
        byte[] transactionId = request.getTransactionId();
        if (request instanceof STUNAllocateRequest)
        {
            // A retransmission of the request that made the allocation is answered again.
            if (allocation != null && !BitAssistant.sequencesAreEqual(allocation.getTransactionId(), transactionId))
            {
                // Example: a second Allocate from the same address with a new transaction ID gets
                // a 437 while the first allocation lives.
                return createError(request, 437, "Allocation Mismatch", false);
            }
            if (allocation == null)
            {
                if (request.getRequestedTransport() == null)
                {
                    return createError(request, 400, "Bad Request", false);
                }
                // 17 is the IP protocol number for UDP, the only relay transport offered.
                if (request.getRequestedTransport().getProtocol() != 17)
                {
                    return createError(request, 442, "Unsupported Transport Protocol", false);
                }
                allocation = allocate(request, client);
            }
        }
        else if (allocation == null)
        {
            // Refresh and CreatePermission need an existing allocation, and only the username that
            // created it may change it.
            return createError(request, 437, "Allocation Mismatch", false);
        }
        else if (!allocation.getUsername().equals(request.getUsername().getValue()))
        {
            return createError(request, 441, "Wrong Credentials", false);
        }

        // Built before the type-specific checks so that each branch can fill it in or return it.
        STUNMessage response = STUNMessage.createSiblingMessage(request.getClass(), STUNMessageType.SuccessResponse, transactionId);
        if (request instanceof STUNCreatePermissionRequest)
        {
            if (request.getXorPeerAddress() == null)
            {
                return createError(request, 400, "Bad Request", false);
            }
            // Only the peer's IP address is recorded, not its port.
            allocation.addPermission(request.getXorPeerAddress().getIPAddress());
            return response;
        }
        if (request instanceof STUNRefreshRequest)
        {
            if (request.getLifetime() == null)
            {
                // Without a LIFETIME attribute, the allocation's own extendTimeToExpiry decides
                // the new span.
                allocation.extendTimeToExpiry();
            }
            else if (request.getLifetime().getLifetime() > 0)
            {
                allocation.setTimeToExpiry(request.getLifetime().getLifetime());
            }
            else
            {
                // Lifetime 0 deletes the allocation (RFC 5766 section 7.2).
                removeAllocation(client, false);
                // Zero and negative values both delete the allocation; the response states
                // lifetime 0 and returns before the common LIFETIME setting.
                response.setLifetime(new STUNLifetimeAttribute(0));
                return response;
            }
        }
        else
        {
            // Allocate responses, a retransmission's included, repeat the relay address and the
            // client's mapped address.
            response.setXorRelayedAddress(new STUNXorRelayedAddressAttribute(allocation.getLocalIPAddress(), allocation.getLocalPort(), transactionId));
            response.setXorMappedAddress(new STUNXorMappedAddressAttribute(client.getIPAddress(), client.getPort(), transactionId));
        }
        response.setLifetime(new STUNLifetimeAttribute(allocation.getTimeToExpiry()));
        return response;
    }

    private TURNAllocation allocate(STUNMessage request, final TransportAddress client) throws Exception
    {
        // Without a LIFETIME attribute the allocation gets TURNAllocation._defaultExpiry; a
        // requested value is passed on as given.
        int lifetime = (request.getLifetime() == null) ? TURNAllocation._defaultExpiry : request.getLifetime().getLifetime();
        // The relay socket binds port 0 on the server's own IP, or on the virtual adapter, so it
        // takes a free port; the expiry callback removes the allocation with expired set.
        TURNAllocation allocation = new TURNAllocation(request.getTransactionId(), null,
            (_socket == null) ? null : bind(_socket.getLocalIPAddress(), 0),
            (_socket == null) ? bindVirtual(0) : null,
            client, request.getUsername().getValue(), _realm, lifetime,
            new SingleAction<TURNDataReceivedArgs>() { public void invoke(TURNDataReceivedArgs e) { relay(e); } },
            new SingleAction<TransportAddress>() { public void invoke(TransportAddress address) { removeAllocation(address, true); } });
        synchronized (_allocations)
        {
            // A new allocation replaces any map entry for the client; process calls this only
            // after finding none.
            _allocations.put(client, allocation);
        }
        allocation.startListening();
        return allocation;
    }

    private TURNAllocation getAllocation(TransportAddress client)
    {
        synchronized (_allocations)
        {
            return _allocations.get(client);
        }
    }

    /**
     * An expiry leaves an allocation that was refreshed or made anew in the meantime.
     */
    private void removeAllocation(TransportAddress client, boolean expired)
    {
        TURNAllocation allocation;
        synchronized (_allocations)
        {
            allocation = _allocations.get(client);
            // An expiry callback for an allocation that still has time left is ignored, so a
            // Refresh that raced the timer keeps it. A Refresh with lifetime 0 passes false and
            // removes it regardless.
            if (allocation == null || (expired && allocation.getTimeToExpiry() > 0))
            {
                return;
            }
            _allocations.remove(client);
        }
        // Closed outside the lock, so closing the relay socket does not hold up other threads
        // waiting on the map.
        allocation.close();
    }

    /**
     * Data from a permitted peer goes to the client in a Data indication (RFC 5766 section 10.3).
     */
    private void relay(TURNDataReceivedArgs e)
    {
        TransportAddress peer = e.getRemoteAddress();
        try
        {
            // Permission is checked again for inbound data, by the peer's IP only.
            if (e.getAllocation().hasPermission(peer.getIPAddress()))
            {
                STUNDataIndication indication = new STUNDataIndication();
                // The XOR is keyed with this indication's own transaction ID, which the client
                // decodes it against.
                indication.setXorPeerAddress(new STUNXorPeerAddressAttribute(peer.getIPAddress(), peer.getPort(), indication.getTransactionId()));
                indication.setData(new STUNDataAttribute(e.getData()));
                // Data indications go out unsigned, through the main socket, to the client's
                // address.
                send(indication, null, e.getAllocation().getClientAddress());
            }
        }
        catch (Exception ex)
        {
            Log.debug("TURN server could not relay data.", ex);
        }
    }

    private STUNMessage createError(STUNMessage request, int code, String reason, boolean challenge) throws Exception
    {
        // Errors reuse the request's class and transaction ID so the client can match them to its
        // request.
        STUNMessage response = STUNMessage.createSiblingMessage(request.getClass(), STUNMessageType.ErrorResponse, request.getTransactionId());
        response.setErrorCode(new STUNErrorCodeAttribute(code, reason));
        if (challenge)
        {
            String nonce = Guid.newGuid().toString();
            synchronized (_nonces)
            {
                // Expired nonces are purged each time a new one is issued, so the map does not
                // grow with every challenge.
                for (Iterator<Date> i = _nonces.values().iterator(); i.hasNext(); )
                {
                    if (DateExtensions.getUtcNow().after(i.next()))
                    {
                        i.remove();
                    }
                }
                // Each nonce stays valid for TURNAllocation._maximumExpiry seconds after it is
                // issued.
                _nonces.put(nonce, DateExtensions.addSeconds(DateExtensions.getUtcNow(), TURNAllocation._maximumExpiry));
            }
            response.setRealm(new STUNRealmAttribute(_realm));
            response.setNonce(new STUNNonceAttribute(nonce));
        }
        return response;
    }

    /**
     * Responses to authenticated requests carry MESSAGE-INTEGRITY.
     */
    private void send(STUNMessage message, byte[] key, TransportAddress address) throws Exception
    {
        if (key != null)
        {
            // Added before getBytes, so the serialized message includes it.
            message.setMessageIntegrity(new STUNMessageIntegrityAttribute(key));
        }
        byte[] bytes = message.getBytes();
        // Replies leave through the listening socket, so the client sees them come from the
        // server's listening port.
        if (_socket != null)
        {
            _socket.send(bytes, address.getIPAddress(), address.getPort());
        }
        else
        {
            _virtualSocket.send(bytes, address.getIPAddress(), address.getPort());
        }
    }
}
