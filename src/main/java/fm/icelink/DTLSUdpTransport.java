package fm.icelink;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * DTLS datagrams over a media stream: sent through a callback, received as the stream delivers them.
 */
class DTLSUdpTransport implements DTLSDatagramTransport
{
    private int _mtu;
    private fm.SingleAction<byte[]> _sendCallback;
    /**
     * Unbounded, so packets pile up until receive takes them.
     */
    private LinkedBlockingQueue<byte[]> _received = new LinkedBlockingQueue<byte[]>();
    private volatile boolean _closed;

    public DTLSUdpTransport(int mtu, fm.SingleAction<byte[]> sendCallback)
    {
        _mtu = mtu;
        _sendCallback = sendCallback;
    }

    public void deliverReceivedPacket(byte[] data)
    {
        // Packets arriving after close are dropped.
        if (!_closed)
        {
            _received.add(data);
        }
    }

    public int getSendLimit()
    {
        // IPv4 and UDP headers take 28 bytes of the MTU.
        return _mtu - 28;
    }

    public byte[] receive(int timeout) throws Exception
    {
        if (_closed)
        {
            throw new Exception("DTLS transport is closed.");
        }
        // Null when nothing arrives within the timeout.
        return _received.poll(timeout, TimeUnit.MILLISECONDS);
    }

    public void send(byte[] data)
    {
        if (!_closed)
        {
            _sendCallback.invoke(data);
        }
    }

    public void close()
    {
        _closed = true;
    }
}
