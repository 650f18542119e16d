package fm;

import java.util.HashMap;

// Integer results keyed by string, such as bytes sent per peer ID.
public class IntegerMap extends HashMap<String, Integer>
{
}
