/*
 * Passes one outgoing STUN request attempt to a before-send callback. That covers the broker,
 * request, destination, attempt number and optional TURN relay. Only the cancel flag has a getter,
 * so it is the only value the callback can hand back.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Passed to a request's before-send callback, which may cancel the send.
 */
class ICESendRequestBeforeSendArgs extends Dynamic {
    private ICEMessageBroker _messageBroker;
    private STUNMessage _request;
    private TransportAddress _address;
    private int _attempt;
    private TransportAddress _turnRelay;
    /**
     * Starts false, as every Java boolean field does. A callback sets it true to cancel the send.
     */
    private boolean _cancel;

    public void setMessageBroker(ICEMessageBroker value) { _messageBroker = value; }
    public void setRequest(STUNMessage value) { _request = value; }
    public void setAddress(TransportAddress value) { _address = value; }
    public void setAttempt(int value) { _attempt = value; }
    public void setTurnRelay(TransportAddress value) { _turnRelay = value; }
    public boolean getCancel() { return _cancel; }
    public void setCancel(boolean value) { _cancel = value; }
}
