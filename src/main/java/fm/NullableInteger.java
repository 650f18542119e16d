package fm;

// An integer that may have no value (JSON null).
public class NullableInteger
{
    private boolean _hasValue;
    private int _value;

    public NullableInteger()
    {
    }

    public NullableInteger(int value)
    {
        _hasValue = true;
        _value = value;
    }

    public boolean getHasValue()
    {
        return _hasValue;
    }

    public int getValue()
    {
        return _value;
    }
}
