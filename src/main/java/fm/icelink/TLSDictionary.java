package fm.icelink;

/**
 * A map keyed by strings (extension types as decimal strings), kept in insertion order.
 */
class TLSDictionary<T> extends java.util.LinkedHashMap<String, T>
{
    /**
     * Replaces any earlier value for the key, like put, but returns nothing.
     */
    public void set(String key, T value)
    {
        put(key, value);
    }
}
