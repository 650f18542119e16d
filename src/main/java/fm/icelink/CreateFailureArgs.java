package fm.icelink;

import fm.Dynamic;

/**
 * Raised when Link.createOffer or createAnswer could not build the offer/answer.
 */
public class CreateFailureArgs extends Dynamic
{
	private Link _link;
	/**
	 * Why the offer/answer could not be built.
	 */
	private Exception _exception;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }
}
