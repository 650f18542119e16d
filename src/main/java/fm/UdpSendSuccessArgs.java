package fm;

// Passed to a send's success callback.
public class UdpSendSuccessArgs
{
    private Object _state;

    /**
     * Holds only the state; the whole buffer was sent.
     */
    public UdpSendSuccessArgs(Object state)
    {
        _state = state;
    }

    public Object getState()
    {
        return _state;
    }
}
