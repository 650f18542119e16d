/*
 * Binding response reusing a given transaction ID, typed success or error by the flag.
 */
package fm.icelink;

class STUNBindingResponse extends STUNBindingMessage
{
	public STUNBindingResponse(byte[] transactionID, boolean success) throws Exception
	{
		super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionID);
	}
}
