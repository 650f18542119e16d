/*
 * Carries the peer address that a TURN CreatePermission is for, together with its success, failure
 * and completion callbacks. The address is set by the constructor and has no setter, so one args
 * object serves exactly one peer.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Input for a TURN CreatePermission towards one peer address.
 */
class ICECreatePermissionArgs extends Dynamic {
    /**
     * The peer transport address the relay is asked to allow. It is fixed by the constructor.
     */
    private TransportAddress _remoteAddress;
    private SingleAction<ICECreatePermissionSuccessArgs> _onSuccess;
    private SingleAction<ICECreatePermissionFailureArgs> _onFailure;
    /**
     * Both the success args and the failure args extend ICECreatePermissionCompleteArgs, so they
     * share its remote address field.
     */
    private SingleAction<ICECreatePermissionCompleteArgs> _onComplete;

    public ICECreatePermissionArgs(TransportAddress remoteAddress) {
        _remoteAddress = remoteAddress;
    }

    public TransportAddress getRemoteAddress() { return _remoteAddress; }
    public SingleAction<ICECreatePermissionSuccessArgs> getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction<ICECreatePermissionSuccessArgs> value) { _onSuccess = value; }
    public SingleAction<ICECreatePermissionFailureArgs> getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction<ICECreatePermissionFailureArgs> value) { _onFailure = value; }
    public SingleAction<ICECreatePermissionCompleteArgs> getOnComplete() { return _onComplete; }
}
