/*
 * Create-permission request message created with a freshly generated transaction ID.
 */
package fm.icelink;

class STUNCreatePermissionRequest extends STUNCreatePermissionMessage
{
	public STUNCreatePermissionRequest() throws Exception
	{
		super(STUNMessageType.Request, STUNMessage.generateTransactionId());
	}
}
