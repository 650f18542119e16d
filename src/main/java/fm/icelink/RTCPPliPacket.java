package fm.icelink;

/**
 * A picture loss indication (RFC 4585 section 6.3.1): payload-specific feedback, type 206 with
 * FMT 1, from the packet sender about the media source. It carries no FCI.
 */
public class RTCPPliPacket extends RTCPPacket
{
    private long _packetSenderSynchronizationSource;
    private long _mediaSourceSynchronizationSource;

    /** The packet sender is filled in by the stream that sends it. */
    public RTCPPliPacket(long mediaSourceSynchronizationSource)
    {
        // Count 1 here is the FMT value that marks a PLI.
        super(1, 206, null);
        _mediaSourceSynchronizationSource = mediaSourceSynchronizationSource;
    }

    static RTCPPliPacket parseBody(byte[] body)
    {
        // Sender SSRC then media source SSRC, four bytes each; a shorter body throws, and parse
        // drops the compound.
        RTCPPliPacket p = new RTCPPliPacket(RTPPacket.readInt(body, 4, 4));
        p._packetSenderSynchronizationSource = RTPPacket.readInt(body, 0, 4);
        return p;
    }

    @Override
    protected byte[] getBody()
    {
        // Always 8 bytes: no FCI follows the two SSRCs.
        byte[] body = new byte[8];
        RTPPacket.writeInt(body, 0, 4, _packetSenderSynchronizationSource);
        RTPPacket.writeInt(body, 4, 4, _mediaSourceSynchronizationSource);
        return body;
    }

    public long getPacketSenderSynchronizationSource() { return _packetSenderSynchronizationSource; }
    public void setPacketSenderSynchronizationSource(long value) { _packetSenderSynchronizationSource = value; }
    public long getMediaSourceSynchronizationSource() { return _mediaSourceSynchronizationSource; }
}
