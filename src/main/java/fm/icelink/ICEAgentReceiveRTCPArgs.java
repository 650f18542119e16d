/*
 * Pairs a batch of received RTCP packets with the media stream they came in on; handlers such as
 * Example's loop over getPackets.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Raised for RTCP packets received on a media stream.
 */
class ICEAgentReceiveRTCPArgs extends Dynamic {
    private ICEMediaStream _mediaStream;
    private RTCPPacket[] _packets;

    public ICEMediaStream getMediaStream() { return _mediaStream; }
    public void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    public RTCPPacket[] getPackets() { return _packets; }
    public void setPackets(RTCPPacket[] value) { _packets = value; }
}
