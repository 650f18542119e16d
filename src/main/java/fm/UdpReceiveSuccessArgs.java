/*
 * Immutable result of one receive, built by UdpSocket under its lock, with the caller state taken
 * from UdpReceiveArgs.
 */
package fm;

// A received datagram, its sender, and how many queued datagrams were dropped before it.
public class UdpReceiveSuccessArgs
{
    private Object _state;
    /**
     * Holds exactly the datagram's bytes, because the receive loop copies them out of its reused
     * 64 KiB buffer.
     */
    private byte[] _buffer;
    private String _remoteIPAddress;
    private int _remotePort;
    /**
     * The number of datagrams dropped from the full queue since the previous delivered datagram;
     * UdpSocket resets its counter to 0 when this object is built.
     */
    private int _discardedPacketCount;

    public UdpReceiveSuccessArgs(Object state, byte[] buffer, String remoteIPAddress, int remotePort, int discardedPacketCount)
    {
        _state = state;
        _buffer = buffer;
        _remoteIPAddress = remoteIPAddress;
        _remotePort = remotePort;
        _discardedPacketCount = discardedPacketCount;
    }

    public Object getState()
    {
        return _state;
    }

    public byte[] getBuffer()
    {
        return _buffer;
    }

    public String getRemoteIPAddress()
    {
        return _remoteIPAddress;
    }

    public int getRemotePort()
    {
        return _remotePort;
    }

    public int getDiscardedPacketCount()
    {
        return _discardedPacketCount;
    }
}
