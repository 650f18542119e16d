package fm.icelink;

import fm.Dynamic;

/**
 * Raised for an RTP packet received on a media stream; the format is null for an unknown payload type.
 */
class ICEAgentReceiveRTPArgs extends Dynamic {
    private ICEMediaStream _mediaStream;
    private ICEMediaFormat _mediaFormat;
    private RTPPacket _packet;

    public ICEMediaStream getMediaStream() { return _mediaStream; }
    public void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    public ICEMediaFormat getMediaFormat() { return _mediaFormat; }
    /**
     * Read as null whenever the packet's payload type is not negotiated on the stream.
     */
    public void setMediaFormat(ICEMediaFormat value) { _mediaFormat = value; }
    public RTPPacket getPacket() { return _packet; }
    public void setPacket(RTPPacket value) { _packet = value; }
}
