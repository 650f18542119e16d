package fm.icelink;

/**
 * Passed to the success callback of ICEAgent.create, with the created offer or answer.
 */
class ICECreateSuccessArgs extends ICECreateCompleteArgs {
    /**
     * The created offer or answer; only success args carry one.
     */
    private OfferAnswer _offerAnswer;

    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
