package fm;

// Integer to string.
public class IntegerExtensions
{
    public static String toString(Integer value)
    {
        return value.toString();
    }
}
