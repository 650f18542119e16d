/*
 * Holds the fields that the binding failure and success arguments inherit: the server address and
 * its index, the host candidate bound from, and the media stream. Each field is written through a
 * setter.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Passed to the completion callback of a STUN binding.
 */
class ICEServerBindCompleteArgs extends Dynamic {
    private TransportAddress _serverAddress;
    private int _serverAddressIndex;
    private ICEHostCandidate _hostCandidate;
    private ICEMediaStream _mediaStream;

    public void setServerAddress(TransportAddress value) { _serverAddress = value; }
    public void setServerAddressIndex(int value) { _serverAddressIndex = value; }
    public void setHostCandidate(ICEHostCandidate value) { _hostCandidate = value; }
    public void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
}
