/*
 * Carries the sent response, its destination and its relay to a completion callback. Its fields
 * are write-only here, and the success and failure subclasses inherit them.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Passed to a response's completion callback.
 */
class ICESendResponseCompleteArgs extends Dynamic {
    private STUNMessage _response;
    private TransportAddress _address;
    private TransportAddress _turnRelay;

    public void setResponse(STUNMessage value) { _response = value; }
    public void setAddress(TransportAddress value) { _address = value; }
    public void setTurnRelay(TransportAddress value) { _turnRelay = value; }
}
