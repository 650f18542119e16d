/*
 * Splits an rtpmap value into payload type, encoding name, clock rate and optional encoding
 * parameters, and getValue rebuilds the same text from those fields.
 */
package fm.icelink;

/**
 * "a=rtpmap:payloadType encodingName/clockRate[/encodingParameters]" (RFC 4566 section 6).
 */
public class SDPRtpMapAttribute extends SDPAttribute
{
    private int _payloadType;
    private String _encodingName;
    private int _clockRate;
    private String _encodingParameters;

    /** A null or empty encodingParameters is left out. */
    public SDPRtpMapAttribute(int payloadType, String encodingName, int clockRate, String encodingParameters)
    {
        super("rtpmap", null);
        _payloadType = payloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    static SDPRtpMapAttribute parseValue(String value)
    {
        String[] p = value.trim().split(" +", 2);
        // For "111 opus/48000/2" this gives payload 111, name opus, rate 48000 and parameters "2";
        // limit 3 keeps any further slashes inside the parameters.
        String[] e = p[1].split("/", 3);
        return new SDPRtpMapAttribute(Integer.parseInt(p[0]), e[0], Integer.parseInt(e[1]), e.length > 2 ? e[2] : null);
    }

    @Override
    protected String getValue()
    {
        // Null and empty parameters both leave out the trailing slash, so "0 PCMU/8000" is written
        // back without one.
        return _payloadType + " " + _encodingName + "/" + _clockRate + (_encodingParameters == null || _encodingParameters.length() == 0 ? "" : "/" + _encodingParameters);
    }

    public int getPayloadType() { return _payloadType; }
    public String getEncodingName() { return _encodingName; }
    public int getClockRate() { return _clockRate; }
    /** Null when absent. */
    public String getEncodingParameters() { return _encodingParameters; }
}
