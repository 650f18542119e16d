package fm;

// Short to string.
public class ShortExtensions
{
    public static String toString(Short value)
    {
        // A null value throws NullPointerException here.
        return value.toString();
    }
}
