package fm;

// A boolean passed by reference, for out parameters.
public class BooleanHolder
{
    private boolean _value;

    public BooleanHolder(boolean value)
    {
        _value = value;
    }

    public boolean getValue()
    {
        return _value;
    }

    public void setValue(boolean value)
    {
        _value = value;
    }
}
