package fm.icelink;

/**
 * A media format of a stream: encoding name, clock rate and channels (RFC 4566 rtpmap), and the
 * RTP payload type it was given when negotiated.
 */
public class StreamFormat
{
	private String _encodingName;
	private int _clockRate;
	private int _channels;
	/**
	 * Stays -1 until negotiation assigns a payload type through setPayloadType.
	 */
	private int _payloadType = -1;

	public StreamFormat(String encodingName, int clockRate)
	{
		// One channel is the rtpmap default when none is given.
		this(encodingName, clockRate, 1);
	}

	public StreamFormat(String encodingName, int clockRate, int channels)
	{
		_encodingName = encodingName;
		_clockRate = clockRate;
		_channels = channels;
	}

	public String getEncodingName() { return _encodingName; }
	public int getClockRate() { return _clockRate; }
	public int getChannels() { return _channels; }
	public int getPayloadType() { return _payloadType; }
	void setPayloadType(int value) { _payloadType = value; }

	/**
	 * The first negotiated format with the same encoding (names compare without case, RFC 4855),
	 * clock rate and channels, or null.
	 */
	StreamFormat getMatchingNegotiatedFormat(StreamFormat[] negotiatedFormats)
	{
		for (StreamFormat format : negotiatedFormats)
		{
			// The payload type is not compared, so a configured format with -1 still matches its
			// negotiated counterpart.
			if (format.getEncodingName().equalsIgnoreCase(_encodingName) && format.getClockRate() == _clockRate && format.getChannels() == _channels)
			{
				return format;
			}
		}
		return null;
	}
}
