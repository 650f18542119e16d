package fm.icelink;

/**
 * An RTP packet held in a jitter buffer with the stream and format it arrived on.
 */
class JitterBufferPacket
{
    private RTPPacket _packet;
    /**
     * Stored with the packet so whoever removes it from the buffer knows where it came from.
     */
    private ICEMediaStream _mediaStream;
    private ICEMediaFormat _mediaFormat;

    public RTPPacket getPacket() { return _packet; }
    public void setPacket(RTPPacket value) { _packet = value; }
    public ICEMediaStream getMediaStream() { return _mediaStream; }
    public void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    public ICEMediaFormat getMediaFormat() { return _mediaFormat; }
    public void setMediaFormat(ICEMediaFormat value) { _mediaFormat = value; }
}
