/*
 * Holds one accept request: the offer or answer is fixed by the constructor, while the callbacks
 * are set afterwards and stay null until then.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Input for ICEAgent.accept: the peer's offer or answer and the outcome callbacks.
 */
class ICEAcceptArgs extends Dynamic {
    private OfferAnswer _offerAnswer;
    private SingleAction<ICEAcceptSuccessArgs> _onSuccess;
    private SingleAction<ICEAcceptFailureArgs> _onFailure;
    private SingleAction<ICEAcceptCompleteArgs> _onComplete;

    /**
     * Example passes the output of the other agent's create here.
     */
    public ICEAcceptArgs(OfferAnswer offerAnswer) {
        _offerAnswer = offerAnswer;
    }

    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    public SingleAction<ICEAcceptSuccessArgs> getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction<ICEAcceptSuccessArgs> value) { _onSuccess = value; }
    public SingleAction<ICEAcceptFailureArgs> getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction<ICEAcceptFailureArgs> value) { _onFailure = value; }
    public SingleAction<ICEAcceptCompleteArgs> getOnComplete() { return _onComplete; }
}
