/*
 * Holds the remote offer/answer, which is set at construction and can be replaced before use. It
 * also holds three optional callbacks, all null until set. Their argument types carry the link and
 * the offer/answer back to the caller, and a failure also carries the exception.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * The remote offer/answer for Link.accept, with the callbacks that report how it went.
 */
public class AcceptArgs extends Dynamic
{
	private OfferAnswer _offerAnswer;
	private SingleAction<AcceptSuccessArgs> _onSuccess;
	private SingleAction<AcceptFailureArgs> _onFailure;
	private SingleAction<AcceptCompleteArgs> _onComplete;
	/**
	 * The offer/answer is stored as given, with no null check.
	 */
	public AcceptArgs(OfferAnswer offerAnswer) { _offerAnswer = offerAnswer; }
	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
	public SingleAction<AcceptSuccessArgs> getOnSuccess() { return _onSuccess; }
	public void setOnSuccess(SingleAction<AcceptSuccessArgs> value) { _onSuccess = value; }
	public SingleAction<AcceptFailureArgs> getOnFailure() { return _onFailure; }
	public void setOnFailure(SingleAction<AcceptFailureArgs> value) { _onFailure = value; }
	public SingleAction<AcceptCompleteArgs> getOnComplete() { return _onComplete; }
	public void setOnComplete(SingleAction<AcceptCompleteArgs> value) { _onComplete = value; }
}
