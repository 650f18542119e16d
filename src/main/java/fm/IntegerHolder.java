package fm;

// An int passed by reference, for out parameters.
public class IntegerHolder
{
    private int _value;

    public IntegerHolder(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    public void setValue(int value)
    {
        _value = value;
    }
}
