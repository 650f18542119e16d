package fm;

// Passed to a receive's complete callback, after success or failure.
public class UdpReceiveCompleteArgs
{
    private Object _state;

    /**
     * Holds only the caller's state; the outcome came through success or failure.
     */
    public UdpReceiveCompleteArgs(Object state)
    {
        _state = state;
    }

    public Object getState()
    {
        return _state;
    }
}
