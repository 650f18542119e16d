package fm;

// A boolean that may have no value (JSON null).
public class NullableBoolean
{
    private boolean _hasValue;
    private boolean _value;

    public NullableBoolean()
    {
    }

    public NullableBoolean(boolean value)
    {
        _hasValue = true;
        _value = value;
    }

    public boolean getHasValue()
    {
        return _hasValue;
    }

    public boolean getValue()
    {
        return _value;
    }
}
