/*
 * Mutable holder for the link and the applied offer/answer; both are null until their setters are
 * called.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Raised when Link.accept has applied the remote offer/answer.
 */
public class AcceptSuccessArgs extends Dynamic
{
	private Link _link;
	private OfferAnswer _offerAnswer;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
