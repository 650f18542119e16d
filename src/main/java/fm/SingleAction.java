package fm;

// A callback taking one argument.
public interface SingleAction<T>
{
    /**
     * Runs the callback with its one argument, such as a result args object.
     */
    void invoke(T p);
}
