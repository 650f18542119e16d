/*
 * Thin wrappers that give HashMap the list-style calls used by this code.
 */
package fm;

import java.util.ArrayList;
import java.util.HashMap;

// HashMap helpers; getKeys and getValues return copies, safe to iterate while the map changes.
public class HashMapExtensions
{
    public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map)
    {
        return map;
    }

    public static <K, V> int getCount(HashMap<K, V> map)
    {
        return map.size();
    }

    public static <K, V> ArrayList<K> getKeys(HashMap<K, V> map)
    {
        return new ArrayList<K>(map.keySet());
    }

    public static <K, V> ArrayList<V> getValues(HashMap<K, V> map)
    {
        return new ArrayList<V>(map.values());
    }

    public static <K, V> boolean remove(HashMap<K, V> map, K key)
    {
        // Checking containsKey makes a key mapped to null still count as removed.
        if (!map.containsKey(key))
        {
            return false;
        }
        map.remove(key);
        return true;
    }

    public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> value)
    {
        // containsKey tells a missing key from one mapped to null; a missing key also sets the
        // holder to null.
        boolean found = map.containsKey(key);
        value.setValue(found ? map.get(key) : null);
        return found;
    }
}
