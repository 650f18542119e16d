/*
 * Channel-bind request message created with a freshly generated transaction ID.
 */
package fm.icelink;

class STUNChannelBindRequest extends STUNChannelBindMessage
{
	public STUNChannelBindRequest() throws Exception
	{
		super(STUNMessageType.Request, STUNMessage.generateTransactionId());
	}
}
