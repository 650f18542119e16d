/*
 * Common base for binding messages, forwarding type and transaction ID to STUNMessage.
 */
package fm.icelink;

abstract class STUNBindingMessage extends STUNMessage
{
	public STUNBindingMessage(STUNMessageType messageType, byte[] transactionID) throws Exception
	{
		super(messageType, transactionID);
	}
}
