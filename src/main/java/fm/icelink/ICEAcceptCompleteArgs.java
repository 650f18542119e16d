package fm.icelink;

import fm.Dynamic;

/**
 * Passed to the completion callback of ICEAgent.accept.
 */
class ICEAcceptCompleteArgs extends Dynamic {
    private OfferAnswer _offerAnswer;

    /**
     * Set by the agent for the callbacks.
     */
    public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
