/*
 * Carries the fields that the TURN allocation failure and success arguments inherit: the server
 * address and its index, the host candidate used, the media stream, and the username, realm and
 * password. Each field has only a plain setter.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Passed to the completion callback of a TURN allocation.
 */
class ICEServerAllocateCompleteArgs extends Dynamic {
    private TransportAddress _serverAddress;
    private int _serverAddressIndex;
    private ICEHostCandidate _hostCandidate;
    /**
     * Username, realm and password are the parts of the STUN long-term credential mechanism that
     * TURN servers use to authenticate allocations.
     */
    private String _username;
    private String _realm;
    private String _password;
    private ICEMediaStream _mediaStream;

    public void setServerAddress(TransportAddress value) { _serverAddress = value; }
    public void setServerAddressIndex(int value) { _serverAddressIndex = value; }
    public void setHostCandidate(ICEHostCandidate value) { _hostCandidate = value; }
    public void setUsername(String value) { _username = value; }
    public void setRealm(String value) { _realm = value; }
    public void setPassword(String value) { _password = value; }
    public void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
}
