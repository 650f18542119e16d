package fm.icelink;

import fm.Dynamic;

/**
 * An RTP packet received on a stream of a link; StreamFormat is null when no format has its payload type.
 */
public class LinkReceiveRTPArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	private RTPPacket _packet;
	/**
	 * The stream and format the packet was matched to; check the format for null before using it.
	 */
	private Stream _stream;
	private StreamFormat _streamFormat;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public Conference getConference() { return _conference; }
	public void setConference(Conference value) { _conference = value; }
	public RTPPacket getPacket() { return _packet; }
	public void setPacket(RTPPacket value) { _packet = value; }
	public Stream getStream() { return _stream; }
	public void setStream(Stream value) { _stream = value; }
	public StreamFormat getStreamFormat() { return _streamFormat; }
	public void setStreamFormat(StreamFormat value) { _streamFormat = value; }
}
