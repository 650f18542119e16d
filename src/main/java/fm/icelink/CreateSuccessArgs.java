package fm.icelink;

import fm.Dynamic;

/**
 * Raised with the offer/answer that Link.createOffer or createAnswer built.
 */
public class CreateSuccessArgs extends Dynamic
{
	/**
	 * Both fields stay null until set; this class only carries them to the handlers.
	 */
	private Link _link;
	private OfferAnswer _offerAnswer;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
