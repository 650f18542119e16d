/*
 * Binding indication message built with a freshly generated transaction ID.
 */
package fm.icelink;

class STUNBindingIndication extends STUNBindingMessage
{
	public STUNBindingIndication() throws Exception
	{
		super(STUNMessageType.Indication, STUNMessage.generateTransactionId());
	}
}
