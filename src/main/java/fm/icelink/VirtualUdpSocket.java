/*
 * Emulates UDP in memory. bind registers the socket in a process-wide map from TransportAddress to
 * socket and starts a daemon thread. send looks up the destination in that map and appends a copy
 * of the datagram to the target's queue. receiveAsync parks one receive request, which the thread
 * completes once a datagram is queued. The map is guarded by its own monitor, while each socket's
 * queue, pending request and closed flag are guarded by that socket's _lock. bind must come before
 * send or receiveAsync, and close unregisters the socket and ends its thread.
 */
package fm.icelink;

import fm.Log;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * A UDP socket of the in-memory network: bound to a virtual device's IP and a port, it hands
 * datagrams to the socket bound at the destination, with no real traffic. A thread of its own
 * passes each queued datagram to the pending receive.
 */
class VirtualUdpSocket {

    /**
     * Shared by every socket in the process; synchronize on the map itself before reading or
     * changing it.
     */
    private static HashMap<TransportAddress, VirtualUdpSocket> _boundSockets = new HashMap<TransportAddress, VirtualUdpSocket>();

    private VirtualDevice _device;
    private TransportAddress _localAddress;
    private volatile boolean _isClosed;
    private final Object _lock = new Object();
    private final ArrayDeque<UdpReceiveSuccessArgs> _queue = new ArrayDeque<UdpReceiveSuccessArgs>();
    /**
     * Holds at most one outstanding receive; calling receiveAsync again before the thread takes it
     * replaces the earlier request, whose callbacks never run.
     */
    private UdpReceiveArgs _pending;

    public VirtualUdpSocket(VirtualDevice device) {
        _device = device;
    }

    public boolean getIsClosed() {
        return _isClosed;
    }

    public String getLocalIPAddress() {
        return _localAddress == null ? null : _localAddress.getIPAddress();
    }

    public int getLocalPort() {
        return _localAddress == null ? 0 : _localAddress.getPort();
    }

    /**
     * A null address is the device's; port 0 takes the first free port from 49152.
     */
    public void bind(String ipAddress, int port) throws Exception {
        if (ipAddress == null) {
            ipAddress = _device.getIPAddress();
        }
        if (!ipAddress.equals(_device.getIPAddress())) {
            throw new Exception("Cannot bind to an address the virtual device does not have.");
        }
        synchronized (_boundSockets) {
            // The port == 0 test ends the scan as soon as a free port is assigned. For example,
            // with 49152 and 49153 taken, port becomes 49154. If every port up to 65535 is taken,
            // port stays 0 and the check below throws.
            for (int p = 49152; port == 0 && p < 65536; p++) {
                if (!_boundSockets.containsKey(new TransportAddress(ipAddress, p))) {
                    port = p;
                }
            }
            TransportAddress address = new TransportAddress(ipAddress, port);
            if (port == 0 || _boundSockets.containsKey(address)) {
                throw new Exception("Port in use.");
            }
            _boundSockets.put(address, this);
            _localAddress = address;
        }
        // Each successful bind starts one daemon thread, so open sockets do not keep the JVM
        // alive.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                receiveLoop();
            }
        }, "fm-virtual-udp-receive");
        thread.setDaemon(true);
        thread.start();
    }

    private void receiveLoop() {
        while (true) {
            UdpReceiveArgs args;
            UdpReceiveSuccessArgs packet;
            synchronized (_lock) {
                // Waits until both a pending request and a queued datagram exist, or until the
                // socket closes; the loop re-checks after spurious wakeups.
                while (!_isClosed && (_pending == null || _queue.isEmpty())) {
                    try {
                        _lock.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                if (_isClosed) {
                    return;
                }
                // The request is cleared before delivery, so the success callback can call
                // receiveAsync again to ask for the next datagram.
                args = _pending;
                _pending = null;
                packet = _queue.poll();
            }
            // Callbacks run outside the lock, so they may call send or receiveAsync on this socket
            // without deadlock. Their exceptions are logged and the loop keeps running.
            try {
                if (args.getOnSuccess() != null) {
                    // The queued datagram is rewrapped with the caller's state, because send
                    // queues it with null state.
                    args.getOnSuccess().invoke(new UdpReceiveSuccessArgs(args.getState(), packet.getBuffer(), packet.getRemoteIPAddress(), packet.getRemotePort(), 0));
                }
                if (args.getOnComplete() != null) {
                    args.getOnComplete().invoke(new UdpReceiveCompleteArgs(args.getState()));
                }
            } catch (Exception ex) {
                Log.debug("Receive callback failed.", ex);
            }
        }
    }

    /**
     * The result always comes through the args' callbacks, on the socket's own thread.
     */
    public void receiveAsync(UdpReceiveArgs args) throws Exception {
        synchronized (_lock) {
            if (_isClosed || _localAddress == null) {
                throw new Exception("Socket closed.");
            }
            _pending = args;
            _lock.notifyAll();
        }
    }

    /**
     * As with UDP, a datagram to an address no socket is bound at is lost.
     */
    public int send(byte[] buffer, String ipAddress, int port) throws Exception {
        if (_isClosed || _localAddress == null) {
            throw new Exception("Socket closed.");
        }
        VirtualUdpSocket target;
        synchronized (_boundSockets) {
            target = _boundSockets.get(new TransportAddress(ipAddress, port));
        }
        if (target != null) {
            synchronized (target._lock) {
                // The clone means later changes to the sender's buffer do not alter the delivered
                // datagram; the source address is this socket's bound address.
                target._queue.add(new UdpReceiveSuccessArgs(null, buffer.clone(), getLocalIPAddress(), getLocalPort(), 0));
                target._lock.notifyAll();
            }
        }
        // Reports the full length even when nothing is bound at the destination and the datagram
        // is dropped.
        return buffer.length;
    }

    public void sendAsync(UdpSendArgs args) {
        try {
            send(args.getBuffer(), args.getIPAddress(), args.getPort());
        } catch (Exception ex) {
            if (args.getOnFailure() != null) {
                args.getOnFailure().invoke(new UdpSendFailureArgs(args.getState(), ex));
            }
            return;
        }
        if (args.getOnSuccess() != null) {
            args.getOnSuccess().invoke(new UdpSendSuccessArgs(args.getState()));
        }
    }

    /**
     * Frees the address and stops the receive thread.
     */
    public void close() {
        synchronized (_lock) {
            // Setting the flag under the lock and notifying wakes the receive thread, which then
            // returns. A pending receive gets no callback.
            _isClosed = true;
            _lock.notifyAll();
        }
        synchronized (_boundSockets) {
            // Removes the entry only while it still maps to this socket.
            if (_localAddress != null && _boundSockets.get(_localAddress) == this) {
                _boundSockets.remove(_localAddress);
            }
        }
    }
}
