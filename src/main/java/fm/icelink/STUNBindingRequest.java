/*
 * Binding request message created with a freshly generated transaction ID.
 */
package fm.icelink;

class STUNBindingRequest extends STUNBindingMessage
{
	public STUNBindingRequest() throws Exception
	{
		super(STUNMessageType.Request, STUNMessage.generateTransactionId());
	}
}
