package fm.icelink;

import fm.Dynamic;

/**
 * Passed to the completion callback of a CreatePermission.
 */
class ICECreatePermissionCompleteArgs extends Dynamic {
    /**
     * Set so that every outcome names the peer the permission was for.
     */
    private TransportAddress _remoteAddress;

    public void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }
}
