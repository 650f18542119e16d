/*
 * Channel-bind response reusing a given transaction ID, typed success or error by the flag.
 */
package fm.icelink;

class STUNChannelBindResponse extends STUNChannelBindMessage
{
	public STUNChannelBindResponse(byte[] transactionID, boolean success) throws Exception
	{
		super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionID);
	}
}
