/*
 * Bundles the input of one STUN binding request: the server to bind against, the host candidate to
 * send from, and callbacks for success, failure and completion. The constructor takes the two
 * addresses. The index and the success callback can be set afterwards, while the failure and
 * completion callbacks have getters but no setters.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Input for a STUN binding to a server from one host candidate.
 */
class ICEServerBindArgs extends Dynamic {
    private TransportAddress _serverAddress;
    /**
     * The constructor does not set this, so it stays 0 until setServerAddressIndex is called.
     */
    private int _serverAddressIndex;
    private ICEHostCandidate _hostCandidate;
    private SingleAction<ICEServerBindSuccessArgs> _onSuccess;
    private SingleAction<ICEServerBindFailureArgs> _onFailure;
    private SingleAction<ICEServerBindCompleteArgs> _onComplete;

    /**
     * Only the server and host candidate are taken here; the index and the callbacks start at
     * their defaults of 0 and null.
     */
    public ICEServerBindArgs(TransportAddress serverAddress, ICEHostCandidate hostCandidate) {
        _serverAddress = serverAddress;
        _hostCandidate = hostCandidate;
    }

    public TransportAddress getServerAddress() { return _serverAddress; }
    public void setServerAddress(TransportAddress value) { _serverAddress = value; }
    public int getServerAddressIndex() { return _serverAddressIndex; }
    public void setServerAddressIndex(int value) { _serverAddressIndex = value; }
    public ICEHostCandidate getHostCandidate() { return _hostCandidate; }
    public SingleAction<ICEServerBindSuccessArgs> getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction<ICEServerBindSuccessArgs> value) { _onSuccess = value; }
    public SingleAction<ICEServerBindFailureArgs> getOnFailure() { return _onFailure; }
    public SingleAction<ICEServerBindCompleteArgs> getOnComplete() { return _onComplete; }
}
