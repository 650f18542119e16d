package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.ShortExtensions;
import fm.StringExtensions;

/**
 * Represents a CHANNEL-NUMBER STUN attribute that carries the TURN
 * channel number. Contains the channel number value.
 */
class STUNChannelNumberAttribute extends STUNAttribute
{
	@Override
	byte[] getValueBytes()
	{
		// 0                   1                   2                   3
		// 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
		// +-----------------------------------+--------------------------+
		// | 0x000C                            | Length                   |
		// +-----------------------------------+--------------------------+
		// | Channel Number                    | RFFU                     |
		// +-----------------------------------+--------------------------+
		//
		// The Channel Number field is two octets long and contains the
		// channel number.
		//
		// The RFFU field MUST be 0 on transmission and ignored on reception.
		// It is reserved for future uses.

		ByteCollection byteStructBuilder = new ByteCollection();

		// The value is always 4 bytes: the 16-bit channel number in network order, then two zero
		// bytes.
		byte[] channelNumberBytes = BitAssistant.getShortBytesNetwork(this.getChannelNumber());

		byteStructBuilder.addRange(channelNumberBytes);

		byte[] rffuBytes = new byte[] { 0x00, 0x00 };

		byteStructBuilder.addRange(rffuBytes);

		return byteStructBuilder.toArray();
	}

	private short _channelNumber;
	public short getChannelNumber()
	{
		return _channelNumber;
	}
	public void setChannelNumber(short value)
	{
		_channelNumber = value;
	}

	/**
	 * Reads only the first two bytes; the trailing reserved bytes are ignored. Needs at least 2
	 * value bytes.
	 */
	public STUNChannelNumberAttribute(byte[] valueBytes)
	{
		this.setChannelNumber(BitAssistant.toShortNetwork(valueBytes, 0));
	}

	public STUNChannelNumberAttribute(short channelNumber)
	{
		this.setChannelNumber(channelNumber);
	}

	@Override
	public String toString()
	{
		// The channel number is a signed short, so numbers at 0x8000 and above print as negatives.
		return StringExtensions.format("CHANNEL-NUMBER {0}", ShortExtensions.toString(Short.valueOf(getChannelNumber())));
	}
}
