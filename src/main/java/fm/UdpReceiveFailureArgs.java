/*
 * Carries the receive's caller state and the exception that ended UdpSocket's receive thread.
 */
package fm;

// Passed to a receive's failure callback.
public class UdpReceiveFailureArgs
{
    private Object _state;
    private Exception _exception;

    public UdpReceiveFailureArgs(Object state, Exception exception)
    {
        _state = state;
        _exception = exception;
    }

    public Object getState()
    {
        return _state;
    }

    public Exception getException()
    {
        return _exception;
    }
}
