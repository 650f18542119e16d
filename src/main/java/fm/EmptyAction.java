package fm;

// A callback taking no arguments.
public interface EmptyAction
{
    void invoke();
}
