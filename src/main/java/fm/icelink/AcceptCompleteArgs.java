package fm.icelink;

import fm.Dynamic;

/**
 * The outcome of Link.accept, raised once it has succeeded or failed.
 */
public class AcceptCompleteArgs extends Dynamic
{
	/**
	 * The link accept ran on and the offer/answer it was given.
	 */
	private Link _link;
	private OfferAnswer _offerAnswer;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
