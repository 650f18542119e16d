/*
 * Stores per-object values in a HashMap; getting and setting single values locks on the object,
 * while the map itself can be read or replaced directly.
 */
package fm;

import java.util.HashMap;

// A map of named values that callers attach to an object.
public class Dynamic
{
    private HashMap<String, Object> _dynamicProperties = new HashMap<String, Object>();

    public HashMap<String, Object> getDynamicProperties()
    {
        return _dynamicProperties;
    }

    public void setDynamicProperties(HashMap<String, Object> value)
    {
        _dynamicProperties = value;
    }

    public Object getDynamicValue(String key)
    {
        synchronized (this)
        {
            // A map set to null reads as empty.
            return _dynamicProperties == null ? null : _dynamicProperties.get(key);
        }
    }

    public void setDynamicValue(String key, Object value)
    {
        synchronized (this)
        {
            if (_dynamicProperties == null)
            {
                // Recreates the map if it was set to null.
                _dynamicProperties = new HashMap<String, Object>();
            }
            _dynamicProperties.put(key, value);
        }
    }
}
