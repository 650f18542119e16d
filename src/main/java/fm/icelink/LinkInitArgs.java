package fm.icelink;

import fm.Dynamic;

/**
 * Raised when a link starts to open; Initiator is true on the offering side.
 */
public class LinkInitArgs extends Dynamic
{
	/**
	 * The link that is opening and the conference it belongs to.
	 */
	private Link _link;
	private Conference _conference;
	private boolean _initiator;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public Conference getConference() { return _conference; }
	public void setConference(Conference value) { _conference = value; }
	public boolean getInitiator() { return _initiator; }
	public void setInitiator(boolean value) { _initiator = value; }
}
