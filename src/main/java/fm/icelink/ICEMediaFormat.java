/*
 * Holds one RTP payload format: the payload type number, the encoding name, the clock rate in Hz
 * and optional encoding parameters. All four are set once by the constructor.
 */
package fm.icelink;

/**
 * An RTP payload format of a media stream, as in an SDP rtpmap line.
 */
class ICEMediaFormat {
    private int _rtpPayloadType;
    private String _encodingName;
    private int _clockRate;
    private String _encodingParameters;

    /**
     * For the rtpmap value "0 PCMU/8000" the arguments are 0, PCMU and 8000, with no parameters.
     */
    public ICEMediaFormat(int rtpPayloadType, String encodingName, int clockRate, String encodingParameters) {
        _rtpPayloadType = rtpPayloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    public int getRtpPayloadType() { return _rtpPayloadType; }
    public String getEncodingName() { return _encodingName; }
    public int getClockRate() { return _clockRate; }
    public String getEncodingParameters() { return _encodingParameters; }
}
