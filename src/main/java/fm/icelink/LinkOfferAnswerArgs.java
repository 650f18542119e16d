/*
 * Event arguments that hand a locally created offer or answer, with its link and conference, to
 * the code that signals it. OfferAnswer.toJson turns the payload into text.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * A local offer/answer to send to the peer.
 */
public class LinkOfferAnswerArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	private OfferAnswer _offerAnswer;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
	public Conference getConference() { return _conference; }
	public void setConference(Conference value) { _conference = value; }
	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
