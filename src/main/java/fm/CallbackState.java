package fm;

// A callback bound to the state it is invoked with.
public class CallbackState
{
    private SingleAction<Object> _callback;
    private Object _state;

    public CallbackState(SingleAction<Object> callback, Object state)
    {
        _callback = callback;
        _state = state;
    }

    public void execute()
    {
        _callback.invoke(_state);
    }
}
