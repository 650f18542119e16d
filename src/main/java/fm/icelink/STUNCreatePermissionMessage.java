/*
 * Common base for create-permission messages, forwarding type and transaction ID to STUNMessage.
 */
package fm.icelink;

abstract class STUNCreatePermissionMessage extends STUNMessage
{
	public STUNCreatePermissionMessage(STUNMessageType messageType, byte[] transactionID) throws Exception
	{
		super(messageType, transactionID);
	}
}
