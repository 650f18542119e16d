package fm.icelink;

import fm.Dynamic;

/**
 * Raised when a link is up, with the streams both sides agreed on.
 */
public class LinkUpArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	/**
	 * Streams that either side did not accept are left out.
	 */
	private Stream[] _negotiatedStreams;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public Conference getConference() { return _conference; }
	public void setConference(Conference value) { _conference = value; }
	public Stream[] getNegotiatedStreams() { return _negotiatedStreams; }
	public void setNegotiatedStreams(Stream[] value) { _negotiatedStreams = value; }
}
