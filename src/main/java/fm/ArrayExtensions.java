package fm;

// Array helpers; getLength takes an array of any element type.
public class ArrayExtensions
{
    public static int getLength(Object array)
    {
        return java.lang.reflect.Array.getLength(array);
    }
}
