package fm;

// Long to string.
public class LongExtensions
{
    public static String toString(Long value)
    {
        return value.toString();
    }
}
