/*
 * Event arguments for RTCP received on one stream of a link. The packets are held as an array, the
 * form RTCPPacket.parse returns for a compound datagram, so one event can carry several packets,
 * such as a sender report and a goodbye.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * RTCP packets received on a stream of a link.
 */
public class LinkReceiveRTCPArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	private RTCPPacket[] _packets;
	private Stream _stream;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public Conference getConference() { return _conference; }
	public void setConference(Conference value) { _conference = value; }
	public RTCPPacket[] getPackets() { return _packets; }
	public void setPackets(RTCPPacket[] value) { _packets = value; }
	public Stream getStream() { return _stream; }
	public void setStream(Stream value) { _stream = value; }
}
