/*
 * Input for sending one STUN response. The response and its destination are fixed by the
 * constructor, and the TURN relay is optional and can be set. The three outcome callbacks have
 * only getters in this class.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Input for sending a STUN response, optionally through a TURN relay.
 */
class ICESendResponseArgs extends Dynamic {
    private STUNMessage _response;
    private TransportAddress _address;
    /**
     * Stays null, the Java default, until setTurnRelay is called. It names the relay that the
     * Javadoc says a response may go through.
     */
    private TransportAddress _turnRelay;
    private SingleAction<ICESendResponseSuccessArgs> _onSuccess;
    private SingleAction<ICESendResponseFailureArgs> _onFailure;
    private SingleAction<ICESendResponseCompleteArgs> _onComplete;

    public ICESendResponseArgs(STUNMessage response, TransportAddress address) {
        _response = response;
        _address = address;
    }

    public STUNMessage getResponse() { return _response; }
    public TransportAddress getAddress() { return _address; }
    public TransportAddress getTurnRelay() { return _turnRelay; }
    public void setTurnRelay(TransportAddress value) { _turnRelay = value; }
    public SingleAction<ICESendResponseSuccessArgs> getOnSuccess() { return _onSuccess; }
    public SingleAction<ICESendResponseFailureArgs> getOnFailure() { return _onFailure; }
    public SingleAction<ICESendResponseCompleteArgs> getOnComplete() { return _onComplete; }
}
