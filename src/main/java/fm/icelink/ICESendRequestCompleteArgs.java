/*
 * Reports to a completion handler how a STUN request ended: the request, its destination, the
 * broker and relay used, and the attempt count against the maximum. The failure subclass adds an
 * exception and a stopped flag.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Passed to a request's completion callback.
 */
class ICESendRequestCompleteArgs extends Dynamic {
    private ICEMessageBroker _messageBroker;
    private STUNMessage _request;
    private TransportAddress _address;
    /**
     * Only the attempt and the maximum have getters. The broker, address and relay are write-only
     * here.
     */
    private int _attempt;
    private int _maxAttempts;
    private TransportAddress _turnRelay;

    public void setMessageBroker(ICEMessageBroker value) { _messageBroker = value; }
    public STUNMessage getRequest() { return _request; }
    public void setRequest(STUNMessage value) { _request = value; }
    public void setAddress(TransportAddress value) { _address = value; }
    public int getAttempt() { return _attempt; }
    public void setAttempt(int value) { _attempt = value; }
    public int getMaxAttempts() { return _maxAttempts; }
    public void setMaxAttempts(int value) { _maxAttempts = value; }
    public void setTurnRelay(TransportAddress value) { _turnRelay = value; }
}
