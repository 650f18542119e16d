package fm.icelink;

/**
 * An SDP offer or answer (RFC 3264) with the tie breaker that settles offers crossing each other.
 */
public class OfferAnswer
{
	private String _sdpMessage;
	private String _tieBreaker;
	private boolean _isOffer;
	public String getSdpMessage() { return _sdpMessage; }
	public void setSdpMessage(String value) { _sdpMessage = value; }
	public String getTieBreaker() { return _tieBreaker; }
	public void setTieBreaker(String value) { _tieBreaker = value; }
	public boolean getIsOffer() { return _isOffer; }
	public void setIsOffer(boolean value) { _isOffer = value; }

	/**
	 * Both delegate to Serializer; fromJson may throw on input it cannot read.
	 */
	public static String toJson(OfferAnswer offerAnswer)
	{
		return Serializer.serializeOfferAnswer(offerAnswer);
	}

	public static OfferAnswer fromJson(String json) throws Exception
	{
		return Serializer.deserializeOfferAnswer(json);
	}
}
