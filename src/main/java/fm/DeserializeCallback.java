package fm;

// Reads one property, given as serialized JSON, into an object.
public interface DeserializeCallback<T>
{
    void invoke(T obj, String name, String json);
}
