package fm;

// A function taking no arguments and returning a value.
public interface EmptyFunction<R>
{
    R invoke();
}
