/*
 * Mutable holder for the link, the offer/answer that could not be applied, and the exception; each
 * field is null until its setter is called.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Raised when Link.accept could not apply the remote offer/answer.
 */
public class AcceptFailureArgs extends Dynamic
{
	private Link _link;
	private OfferAnswer _offerAnswer;
	private Exception _exception;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }
}
