package fm.icelink;

/**
 * An exception thrown by an event handler; a handler that deals with it sets Handled.
 */
public class UnhandledExceptionArgs
{
	private Exception _exception;
	private boolean _handled;
	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }
	/**
	 * Handled starts false until a handler sets it.
	 */
	public boolean getHandled() { return _handled; }
	public void setHandled(boolean value) { _handled = value; }
}
