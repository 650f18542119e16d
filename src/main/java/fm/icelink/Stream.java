package fm.icelink;

import fm.Delegate;
import fm.IntegerHolder;
import fm.SingleAction;

/**
 * A media stream of a link: its type, formats, encryption, jitter buffer and queue settings, and
 * the link events raised for it.
 */
public class Stream
{
	private StreamType _type;
	private StreamFormat[] _formats;
	private EncryptionMode[] _encryptionModes = new EncryptionMode[0];
	private EncryptionRole _encryptionRole = EncryptionRole.Default;
	private int _jitterBufferDelay;
	private int _maxQueuedPackets = -1;
	// The stream's place in the SDP (the ICE stream index); -1 until it is part of a link.
	private int _index = -1;
	JitterBuffer _jitterBuffer;
	private SingleAction<LinkInitArgs> _onLinkInit;
	private SingleAction<LinkUpArgs> _onLinkUp;
	private SingleAction<LinkDownArgs> _onLinkDown;
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTP;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCP;

	public Stream(StreamType type, StreamFormat... formats)
	{
		_type = type;
		_formats = formats;
	}

	public StreamType getType() { return _type; }
	public StreamFormat[] getFormats() { return _formats; }
	public EncryptionMode[] getEncryptionModes() { return _encryptionModes; }
	public void setEncryptionModes(EncryptionMode[] value) { _encryptionModes = value; }
	public EncryptionRole getEncryptionRole() { return _encryptionRole; }
	public void setEncryptionRole(EncryptionRole value) { _encryptionRole = value; }
	public int getJitterBufferDelay() { return _jitterBufferDelay; }
	public void setJitterBufferDelay(int value) { _jitterBufferDelay = value; }
	public int getMaxQueuedPackets() { return _maxQueuedPackets; }
	public void setMaxQueuedPackets(int value) { _maxQueuedPackets = value; }

	/**
	 * The current format: the first one, which in a negotiated stream is the preferred one.
	 */
	public StreamFormat getFormat()
	{
		// Null or empty formats give null rather than throwing.
		return _formats == null || _formats.length == 0 ? null : _formats[0];
	}

	public void addOnLinkInit(SingleAction<LinkInitArgs> value) { _onLinkInit = (SingleAction) Delegate.combine(_onLinkInit, value); }
	public void removeOnLinkInit(SingleAction<LinkInitArgs> value) { _onLinkInit = (SingleAction) Delegate.remove(_onLinkInit, value); }
	public void addOnLinkUp(SingleAction<LinkUpArgs> value) { _onLinkUp = (SingleAction) Delegate.combine(_onLinkUp, value); }
	public void removeOnLinkUp(SingleAction<LinkUpArgs> value) { _onLinkUp = (SingleAction) Delegate.remove(_onLinkUp, value); }
	public void addOnLinkDown(SingleAction<LinkDownArgs> value) { _onLinkDown = (SingleAction) Delegate.combine(_onLinkDown, value); }
	public void removeOnLinkDown(SingleAction<LinkDownArgs> value) { _onLinkDown = (SingleAction) Delegate.remove(_onLinkDown, value); }
	public void addOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) { _onLinkReceiveRTP = (SingleAction) Delegate.combine(_onLinkReceiveRTP, value); }
	public void removeOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) { _onLinkReceiveRTP = (SingleAction) Delegate.remove(_onLinkReceiveRTP, value); }
	public void addOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) { _onLinkReceiveRTCP = (SingleAction) Delegate.combine(_onLinkReceiveRTCP, value); }
	public void removeOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) { _onLinkReceiveRTCP = (SingleAction) Delegate.remove(_onLinkReceiveRTCP, value); }

	/**
	 * Each raise runs every handler added for that event, or does nothing if none were added.
	 */
	void raiseInit(LinkInitArgs e) { if (_onLinkInit != null) { _onLinkInit.invoke(e); } }
	void raiseUp(LinkUpArgs e) { if (_onLinkUp != null) { _onLinkUp.invoke(e); } }
	void raiseDown(LinkDownArgs e) { if (_onLinkDown != null) { _onLinkDown.invoke(e); } }
	void doRaiseReceiveRTP(LinkReceiveRTPArgs e) { if (_onLinkReceiveRTP != null) { _onLinkReceiveRTP.invoke(e); } }
	void doRaiseReceiveRTCP(LinkReceiveRTCPArgs e) { if (_onLinkReceiveRTCP != null) { _onLinkReceiveRTCP.invoke(e); } }

	/**
	 * The negotiated stream of the same type at the same index, else the first of the same type,
	 * else null.
	 */
	Stream getMatchingNegotiatedStream(Stream[] negotiatedStreams)
	{
		Stream match = null;
		for (Stream stream : negotiatedStreams)
		{
			if (stream.getType() == _type)
			{
				// An exact index match returns at once; otherwise the first stream of the same
				// type is kept as the fallback. For example, with audio@0, video@1 and audio@2, an
				// audio stream at index 2 gets the third one, and one at index 5 gets the first.
				if (stream._index == _index)
				{
					return stream;
				}
				if (match == null)
				{
					match = stream;
				}
			}
		}
		return match;
	}

	/**
	 * Builds the ICE media stream for a configured stream. Its formats take the dynamic payload
	 * types (RFC 3551) from payloadType on; nextPayloadType gets the first one left over.
	 */
	static ICEMediaStream toICEMediaStream(Stream stream, int payloadType, IntegerHolder nextPayloadType, TransportAddress[] serverAddresses, int index) throws Exception
	{
		// Payload types follow format order. With payloadType 96 and three formats, they get 96,
		// 97 and 98, and nextPayloadType becomes 99.
		ICEMediaFormat[] mediaFormats = new ICEMediaFormat[stream.getFormats().length];
		for (int i = 0; i < mediaFormats.length; i++)
		{
			StreamFormat format = stream.getFormats()[i];
			// An rtpmap gives a channel count only when it is not the default of one (RFC 4566).
			String channels = format.getChannels() > 1 ? Integer.toString(format.getChannels()) : null;
			mediaFormats[i] = new ICEMediaFormat(payloadType++, format.getEncodingName(), format.getClockRate(), channels);
		}
		nextPayloadType.setValue(payloadType);
		// Recorded so that getMatchingNegotiatedStream can later pair this stream with the
		// negotiated one at the same index.
		stream._index = index;
		// The lower-cased enum name is the SDP media type; a type named Audio would give audio.
		String sdpMediaType = stream.getType() == null ? null : stream.getType().toString().toLowerCase();
		// DTLS is offered; ICEMediaStream withdraws it when an encryption mode is not Default.
		return new ICEMediaStream(serverAddresses, mediaFormats, sdpMediaType, stream.getEncryptionModes(), stream.getEncryptionRole(), true, index);
	}

	/**
	 * Builds a Stream from a negotiated ICE media stream, with the payload types agreed on.
	 */
	static Stream fromICEMediaStream(ICEMediaStream mediaStream)
	{
		ICEMediaFormat[] mediaFormats = mediaStream.getMediaFormats();
		StreamFormat[] formats = new StreamFormat[mediaFormats.length];
		for (int i = 0; i < formats.length; i++)
		{
			ICEMediaFormat mediaFormat = mediaFormats[i];
			String channels = mediaFormat.getEncodingParameters();
			// Missing or empty encoding parameters mean one channel, the rtpmap default; a
			// non-numeric value throws NumberFormatException.
			formats[i] = new StreamFormat(mediaFormat.getEncodingName(), mediaFormat.getClockRate(), channels == null || channels.isEmpty() ? 1 : Integer.parseInt(channels));
			// Keeps the payload type agreed in negotiation, which may differ from the one offered.
			formats[i].setPayloadType(mediaFormat.getRtpPayloadType());
		}
		StreamType type = null;
		for (StreamType t : StreamType.values())
		{
			// Matches without case, undoing the lower-casing in toICEMediaStream; when nothing
			// matches, type stays null.
			if (t.toString().equalsIgnoreCase(mediaStream.getSdpMediaType()))
			{
				type = t;
			}
		}
		Stream stream = new Stream(type, formats);
		stream._encryptionModes = mediaStream.getEncryptionModes();
		stream._encryptionRole = mediaStream.getEncryptionRole();
		// Jitter buffer and queue settings come from the ICE stream, not from the configured
		// Stream.
		stream._jitterBufferDelay = mediaStream._jitterBufferDelay;
		stream._maxQueuedPackets = mediaStream._maxQueuedPackets;
		// Kept so that a configured stream can find this one by index.
		stream._index = mediaStream.getIndex();
		return stream;
	}
}
