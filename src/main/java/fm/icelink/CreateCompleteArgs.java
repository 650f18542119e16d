package fm.icelink;

import fm.Dynamic;

/**
 * Raised once Link.createOffer or createAnswer has succeeded or failed.
 */
public class CreateCompleteArgs extends Dynamic
{
	/**
	 * The link that created the offer/answer.
	 */
	private Link _link;
	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }
}
