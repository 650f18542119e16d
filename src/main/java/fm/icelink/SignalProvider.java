/*
 * Keeps one combined handler for each kind of incoming signal, built up and torn down through
 * Delegate.combine and Delegate.remove; the raise methods hand each arrival to that handler and do
 * nothing when none is registered.
 */
package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

/**
 * Carries offers/answers and candidates between peers for a Conference. An implementation sends
 * them in sendOfferAnswer and sendCandidate, and raises what arrives from a peer through
 * raiseReceivedOfferAnswer and raiseReceivedCandidate.
 */
public abstract class SignalProvider
{
	private SingleAction<ReceiveOfferAnswerArgs> _receivedOfferAnswer;
	private SingleAction<ReceiveCandidateArgs> _receivedCandidate;

	public abstract void sendOfferAnswer(SendOfferAnswerArgs e) throws Exception;

	public abstract void sendCandidate(SendCandidateArgs e) throws Exception;

	public void addReceivedOfferAnswer(SingleAction<ReceiveOfferAnswerArgs> value) { _receivedOfferAnswer = (SingleAction) Delegate.combine(_receivedOfferAnswer, value); }
	public void removeReceivedOfferAnswer(SingleAction<ReceiveOfferAnswerArgs> value) { _receivedOfferAnswer = (SingleAction) Delegate.remove(_receivedOfferAnswer, value); }
	public void addReceivedCandidate(SingleAction<ReceiveCandidateArgs> value) { _receivedCandidate = (SingleAction) Delegate.combine(_receivedCandidate, value); }
	public void removeReceivedCandidate(SingleAction<ReceiveCandidateArgs> value) { _receivedCandidate = (SingleAction) Delegate.remove(_receivedCandidate, value); }

	protected void raiseReceivedOfferAnswer(ReceiveOfferAnswerArgs e)
	{
		// Copying the field to a local first means a handler removed on another thread between the
		// null check and the call cannot leave a null to invoke.
		SingleAction<ReceiveOfferAnswerArgs> handler = _receivedOfferAnswer;
		if (handler != null)
		{
			handler.invoke(e);
		}
	}

	protected void raiseReceivedCandidate(ReceiveCandidateArgs e)
	{
		// Same snapshot of the field as in raiseReceivedOfferAnswer, for the same reason.
		SingleAction<ReceiveCandidateArgs> handler = _receivedCandidate;
		if (handler != null)
		{
			handler.invoke(e);
		}
	}
}
