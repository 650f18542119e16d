/*
 * Each field of these link-down event arguments is a plain property with no checks. The exception
 * and the reason are null unless a setter supplies them.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Raised when a link goes down, with the reason and whether it is only switching roles.
 */
public class LinkDownArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	private Exception _exception;
	private String _reason;
	/**
	 * True when the link goes down only to change roles, so a handler can tell this apart from a
	 * final close.
	 */
	private boolean _isSwitchingRoles;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public Conference getConference() { return _conference; }
	public void setConference(Conference value) { _conference = value; }
	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }
	public String getReason() { return _reason; }
	public void setReason(String value) { _reason = value; }
	public boolean getIsSwitchingRoles() { return _isSwitchingRoles; }
	public void setIsSwitchingRoles(boolean value) { _isSwitchingRoles = value; }
}
