/*
 * Wraps a DatagramSocket whose receive thread feeds a queue and a single pending-receive slot,
 * both guarded by _lock. bind starts the thread. receiveAsync either takes a queued datagram at
 * once or parks its args, and the thread later completes the parked args with the next datagram or
 * a failure. A receive error closes the socket and ends the thread. Sends run synchronously on the
 * caller's thread, and sendAsync reports through callbacks instead of throwing.
 */
package fm;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Arrays;

// A UDP socket (IPv4 or IPv6). A receive thread queues datagrams, up to the maximum queued
// packets, and hands each to the pending receive or to the next receiveAsync.
public class UdpSocket
{
    private boolean _ipv6;
    private DatagramSocket _socket;
    private String _localIPAddress;
    /**
     * Volatile so send can check it without taking the lock.
     */
    private volatile boolean _isClosed;
    private int _maxQueuedPackets = -1;
    private final Object _lock = new Object();
    /**
     * Datagrams that arrived while no receive was parked; each one holds its own copy of the
     * payload.
     */
    private final ArrayDeque<DatagramPacket> _queue = new ArrayDeque<DatagramPacket>();
    /**
     * Read and reset only under _lock, through successArgs.
     */
    private int _discardedPacketCount;
    /**
     * At most one parked receive; a second receiveAsync on an empty queue overwrites the earlier
     * args.
     */
    private UdpReceiveArgs _pending;

    public UdpSocket(boolean ipv6)
    {
        _ipv6 = ipv6;
    }

    public boolean getIsClosed()
    {
        return _isClosed;
    }

    public String getLocalIPAddress()
    {
        return _localIPAddress;
    }

    public int getLocalPort()
    {
        // 0 until a bind has succeeded.
        return _socket == null ? 0 : _socket.getLocalPort();
    }

    // Zero or less queues without limit; past the limit the oldest queued datagram is dropped.
    public void setMaxQueuedPackets(int value)
    {
        _maxQueuedPackets = value;
    }

    // Port 0 binds any free port. A busy port sets portInUse rather than throwing.
    public void bind(String ipAddress, int port, BooleanHolder portInUse) throws Exception
    {
        if (ipAddress == null)
        {
            // A null address binds the wildcard of the chosen family, and that wildcard text is
            // what getLocalIPAddress then reports.
            ipAddress = _ipv6 ? "::" : "0.0.0.0";
        }
        // Created unbound, so the bind can be done explicitly and a BindException caught.
        DatagramSocket socket = new DatagramSocket(null);
        try
        {
            socket.bind(new InetSocketAddress(InetAddress.getByName(ipAddress), port));
        }
        catch (BindException ex)
        {
            // The socket that failed to bind is closed and _socket stays as it was, so portInUse
            // is the caller's only sign of the failure.
            socket.close();
            portInUse.setValue(true);
            return;
        }
        portInUse.setValue(false);
        // Set before the thread starts, so receiveLoop sees the bound socket.
        _socket = socket;
        _localIPAddress = ipAddress;
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                receiveLoop();
            }
        }, "fm-udp-receive");
        // Daemon, so this thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    private UdpReceiveSuccessArgs successArgs(UdpReceiveArgs args, DatagramPacket packet)
    {
        // Callers must hold _lock, because the shared drop count is read here and reset to 0.
        UdpReceiveSuccessArgs e = new UdpReceiveSuccessArgs(args.getState(), packet.getData(), packet.getAddress().getHostAddress(), packet.getPort(), _discardedPacketCount);
        _discardedPacketCount = 0;
        return e;
    }

    private void receiveLoop()
    {
        // One buffer is reused for every receive and is large enough for any UDP datagram.
        byte[] buffer = new byte[65536];
        while (true)
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            Exception error = null;
            try
            {
                _socket.receive(packet);
                // Copies just getLength() bytes, so queued packets and getBuffer results never
                // share the reused buffer.
                packet = new DatagramPacket(Arrays.copyOfRange(buffer, 0, packet.getLength()), packet.getLength(), packet.getAddress(), packet.getPort());
            }
            catch (Exception ex)
            {
                error = ex;
                // Any receive error, including the one raised when close() shuts the socket, marks
                // the socket closed. The loop then reports the error and ends.
                close();
            }

            UdpReceiveArgs args;
            UdpReceiveSuccessArgs success = null;
            synchronized (_lock)
            {
                // Taking and clearing the slot under the lock hands each datagram to exactly one
                // place: the parked receive or the queue.
                args = _pending;
                _pending = null;
                if (error == null)
                {
                    if (args == null)
                    {
                        // Example: with a limit of 2 and two datagrams queued, a third arrival
                        // polls the oldest out, raises the drop count to 1, and is then added.
                        if (_maxQueuedPackets > 0 && _queue.size() >= _maxQueuedPackets)
                        {
                            _queue.poll();
                            _discardedPacketCount++;
                        }
                        _queue.add(packet);
                        // A queued datagram has nobody to notify yet, so the callback step is
                        // skipped.
                        continue;
                    }
                    success = successArgs(args, packet);
                }
            }

            // Callbacks run on the receive thread, outside the lock, so receiveAsync and close on
            // other threads are not blocked while they run. A slow callback delays the next
            // receive. An error with no parked receive is reported to nobody.
            if (args != null)
            {
                try
                {
                    if (success != null)
                    {
                        if (args.getOnSuccess() != null)
                        {
                            args.getOnSuccess().invoke(success);
                        }
                    }
                    else if (args.getOnFailure() != null)
                    {
                        // success stays null only on error, so this branch passes on the
                        // exception.
                        args.getOnFailure().invoke(new UdpReceiveFailureArgs(args.getState(), error));
                    }
                    if (args.getOnComplete() != null)
                    {
                        args.getOnComplete().invoke(new UdpReceiveCompleteArgs(args.getState()));
                    }
                }
                catch (Exception ex)
                {
                    // A throwing callback is logged and the loop goes on; if onSuccess or
                    // onFailure throws, onComplete is skipped.
                    Log.debug("Receive callback failed.", ex);
                }
            }
            if (error != null)
            {
                return;
            }
        }
    }

    // Returns true with the results in the holders when a queued datagram completes the receive
    // at once; returns false when the receive is pending and its callbacks run later.
    public boolean receiveAsync(UdpReceiveArgs args, Holder<UdpReceiveSuccessArgs> success, Holder<UdpReceiveFailureArgs> failure, Holder<UdpReceiveCompleteArgs> complete) throws Exception
    {
        synchronized (_lock)
        {
            // Throws before a successful bind and once the socket is closed.
            if (_isClosed || _socket == null)
            {
                throw new Exception("Socket closed.");
            }
            DatagramPacket packet = _queue.poll();
            if (packet == null)
            {
                // Empty queue: the args are parked, and receiveLoop invokes their callbacks later
                // on its own thread.
                _pending = args;
                return false;
            }
            // The callbacks in args are not invoked on this path; the caller reads the holders
            // instead.
            success.setValue(successArgs(args, packet));
            failure.setValue(null);
            complete.setValue(new UdpReceiveCompleteArgs(args.getState()));
            return true;
        }
    }

    public int send(byte[] buffer, String ipAddress, int port) throws Exception
    {
        if (_isClosed || _socket == null)
        {
            throw new Exception("Socket closed.");
        }
        // getByName may do a DNS lookup on the caller's thread when given a host name.
        _socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ipAddress), port));
        // Reports the whole buffer length, since DatagramSocket.send either sends the entire
        // datagram or throws.
        return buffer.length;
    }

    public void sendAsync(UdpSendArgs args)
    {
        try
        {
            // Runs synchronously, so the callbacks have fired by the time sendAsync returns.
            send(args.getBuffer(), args.getIPAddress(), args.getPort());
        }
        catch (Exception ex)
        {
            // Every exception from send, a closed socket included, goes to onFailure; when
            // onFailure is null the exception is dropped.
            if (args.getOnFailure() != null)
            {
                args.getOnFailure().invoke(new UdpSendFailureArgs(args.getState(), ex));
            }
            return;
        }
        if (args.getOnSuccess() != null)
        {
            // Outside the try, so an exception thrown by onSuccess reaches the caller rather than
            // onFailure.
            args.getOnSuccess().invoke(new UdpSendSuccessArgs(args.getState()));
        }
    }

    public void close()
    {
        synchronized (_lock)
        {
            // Set under _lock so no receiveAsync can park args after close has begun.
            _isClosed = true;
        }
        if (_socket != null)
        {
            // Closing makes the blocked receive throw, which fails any parked receive and ends
            // receiveLoop. That path calls close() again, and a second DatagramSocket.close does
            // nothing.
            _socket.close();
        }
    }
}
