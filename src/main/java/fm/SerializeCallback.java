package fm;

import java.util.HashMap;

// Writes an object's properties, each as serialized JSON, into a JSON object map.
public interface SerializeCallback<T>
{
    void invoke(T obj, HashMap<String, String> jsonObject);
}
