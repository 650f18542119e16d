package fm;

// Language helpers.
public class Global
{
    // The object if it is of the given type, else null.
    public static <T> T tryCast(Object o, Class<T> type)
    {
        return type.isInstance(o) ? type.cast(o) : null;
    }
}
