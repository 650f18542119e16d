/*
 * Common base for channel-bind messages, forwarding type and transaction ID to STUNMessage.
 */
package fm.icelink;

abstract class STUNChannelBindMessage extends STUNMessage
{
	public STUNChannelBindMessage(STUNMessageType messageType, byte[] transactionID) throws Exception
	{
		super(messageType, transactionID);
	}
}
