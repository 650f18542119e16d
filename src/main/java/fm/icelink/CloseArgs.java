package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * The reason for Link.close and the callback raised once the link is closed.
 */
public class CloseArgs extends Dynamic
{
	private String _reason;
	private SingleAction<CloseCompleteArgs> _onComplete;
	/**
	 * The reason stays null.
	 */
	public CloseArgs() { }
	public CloseArgs(String reason) { _reason = reason; }
	public String getReason() { return _reason; }
	public void setReason(String value) { _reason = value; }
	public SingleAction<CloseCompleteArgs> getOnComplete() { return _onComplete; }
	public void setOnComplete(SingleAction<CloseCompleteArgs> value) { _onComplete = value; }
}
