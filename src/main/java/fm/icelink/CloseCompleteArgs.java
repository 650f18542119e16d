package fm.icelink;

import fm.Dynamic;

/**
 * Raised when Link.close has finished; Exception is null unless the disconnect failed.
 */
public class CloseCompleteArgs extends Dynamic
{
	private Link _link;
	private String _reason;
	/**
	 * Null unless the disconnect failed.
	 */
	private Exception _exception;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public String getReason() { return _reason; }
	public void setReason(String value) { _reason = value; }
	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }
}
