/*
 * Converts strings, nullable booleans and integers to and from JSON text, and objects through
 * callbacks that map each property name to its own JSON text. The private Parser walks a string
 * with one index; deserializeObject and deserializeObjectArray use it to split the input into raw
 * property or element texts, which are then handed to the callbacks or parsed again one at a time.
 * JSON null, or a null string, maps to null or to an empty nullable.
 */
package fm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// JSON for strings, booleans, integers, and objects and arrays of objects through callbacks.
// Malformed JSON throws.
public class Serializer
{
    // Reads JSON tokens from a string.
    private static class Parser
    {
        private String _json;
        /**
         * Position of the next unread character; every read moves it forward.
         */
        private int _index;

        Parser(String json)
        {
            _json = json;
        }

        char peek() throws Exception
        {
            // Skipping whitespace here lets every caller ignore spacing between tokens.
            skipWhitespace();
            if (_index >= _json.length())
            {
                throw new Exception("Unexpected end of JSON.");
            }
            return _json.charAt(_index);
        }

        void expect(char c) throws Exception
        {
            if (peek() != c)
            {
                throw new Exception(StringExtensions.format("Expected '{0}' at {1} in JSON.", String.valueOf(c), String.valueOf(_index)));
            }
            // Consumes only the matched character.
            _index++;
        }

        void skipWhitespace()
        {
            while (_index < _json.length() && Character.isWhitespace(_json.charAt(_index)))
            {
                _index++;
            }
        }

        void end() throws Exception
        {
            skipWhitespace();
            // Anything but trailing whitespace after the value throws, so "\"a\" x" is rejected.
            if (_index != _json.length())
            {
                throw new Exception("Unexpected text after JSON value.");
            }
        }

        String readString() throws Exception
        {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true)
            {
                if (_index >= _json.length())
                {
                    throw new Exception("Unterminated JSON string.");
                }
                // Reads raw characters after the opening quote; whitespace inside the string is
                // kept because peek is not used here.
                char c = _json.charAt(_index++);
                if (c == '"')
                {
                    return sb.toString();
                }
                // Raw characters below 0x20, such as a newline, must arrive escaped.
                if (c < 0x20)
                {
                    throw new Exception("Control character in JSON string.");
                }
                if (c != '\\')
                {
                    sb.append(c);
                    continue;
                }
                if (_index >= _json.length())
                {
                    throw new Exception("Unterminated JSON escape.");
                }
                c = _json.charAt(_index++);
                switch (c)
                {
                    case '"': case '\\': case '/': sb.append(c); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (_index + 4 > _json.length())
                        {
                            throw new Exception("Invalid JSON unicode escape.");
                        }
                        // The four hex digits give one UTF-16 unit; a surrogate pair arrives as
                        // two escapes and is appended as two chars. Non-hex digits throw
                        // NumberFormatException.
                        sb.append((char)Integer.parseInt(_json.substring(_index, _index + 4), 16));
                        _index += 4;
                        break;
                    default: throw new Exception("Invalid JSON escape.");
                }
            }
        }

        // Skips one value of any kind and returns its text.
        String readValue() throws Exception
        {
            char c = peek();
            // start is taken after peek has skipped whitespace, so the returned text begins at the
            // value itself.
            int start = _index;
            if (c == '"')
            {
                readString();
            }
            else if (c == '{' || c == '[')
            {
                char close = c == '{' ? '}' : ']';
                _index++;
                // An empty {} or [] is consumed whole.
                if (peek() == close)
                {
                    _index++;
                }
                else
                {
                    while (true)
                    {
                        // Object members need a quoted name and a colon before each value.
                        if (c == '{')
                        {
                            readString();
                            expect(':');
                        }
                        // Nested values recurse, so the returned text spans the whole nested
                        // structure up to its closing bracket.
                        readValue();
                        if (peek() == ',')
                        {
                            _index++;
                            continue;
                        }
                        expect(close);
                        break;
                    }
                }
            }
            else
            {
                // Takes the longest run of characters that can appear in a literal or number, then
                // checks it as a whole.
                while (_index < _json.length() && "-+.0123456789abcdefghijklmnopqrstuvwxyzE".indexOf(_json.charAt(_index)) >= 0)
                {
                    _index++;
                }
                String literal = _json.substring(start, _index);
                // Only true, false, null and JSON numbers pass: "-12.5e3" matches, while "01",
                // "+1" and "tru" throw.
                if (!literal.equals("true") && !literal.equals("false") && !literal.equals("null") && !literal.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?"))
                {
                    throw new Exception(StringExtensions.format("Invalid JSON value at {0}.", String.valueOf(start)));
                }
            }
            return _json.substring(start, _index);
        }
    }

    private static boolean isNull(String json)
    {
        // Whitespace around null is allowed, so " null " counts.
        return json == null || json.trim().equals("null");
    }

    public static String serializeString(String value)
    {
        if (value == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20)
                    {
                        sb.append(String.format("\\u%04x", (int)c));
                    }
                    else
                    {
                        // Characters from 0x20 up, including non-ASCII ones, are written
                        // unchanged.
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    public static String deserializeString(String json) throws Exception
    {
        if (isNull(json))
        {
            return null;
        }
        Parser parser = new Parser(json);
        // readString requires a leading quote, so unquoted text throws.
        String value = parser.readString();
        parser.end();
        return value;
    }

    public static String serializeBoolean(NullableBoolean value)
    {
        return value == null || !value.getHasValue() ? "null" : (value.getValue() ? "true" : "false");
    }

    public static NullableBoolean deserializeBoolean(String json) throws Exception
    {
        if (isNull(json))
        {
            return new NullableBoolean();
        }
        // Only the exact words true and false, after trimming, are accepted.
        String value = json.trim();
        if (!value.equals("true") && !value.equals("false"))
        {
            throw new Exception("Invalid JSON boolean.");
        }
        return new NullableBoolean(value.equals("true"));
    }

    public static String serializeInteger(NullableInteger value)
    {
        return value == null || !value.getHasValue() ? "null" : String.valueOf(value.getValue());
    }

    public static NullableInteger deserializeInteger(String json) throws Exception
    {
        if (isNull(json))
        {
            return new NullableInteger();
        }
        // Integer.parseInt throws NumberFormatException on decimals such as 1.0, exponents or
        // values outside int range.
        return new NullableInteger(Integer.parseInt(json.trim()));
    }

    public static <T> String serializeObject(T obj, SerializeCallback<T> callback)
    {
        if (obj == null)
        {
            return "null";
        }
        HashMap<String, String> jsonObject = new HashMap<String, String>();
        // The callback puts raw JSON text as each value, which is appended as is, so it must
        // already be valid JSON.
        callback.invoke(obj, jsonObject);
        StringBuilder sb = new StringBuilder("{");
        // HashMap iteration order decides the property order, so it is not fixed.
        for (Map.Entry<String, String> entry : jsonObject.entrySet())
        {
            // A length above 1 means something follows the opening brace, so a comma is needed.
            if (sb.length() > 1)
            {
                sb.append(',');
            }
            sb.append(serializeString(entry.getKey())).append(':').append(entry.getValue());
        }
        return sb.append('}').toString();
    }

    public static <T> String serializeObjectArray(T[] array, SerializeCallback<T> callback)
    {
        if (array == null)
        {
            return "null";
        }
        String[] items = new String[array.length];
        for (int i = 0; i < array.length; i++)
        {
            // Null elements become null in the array.
            items[i] = serializeObject(array[i], callback);
        }
        return "[" + StringExtensions.join(",", items) + "]";
    }

    // The whole text is checked before the callback sees any property.
    public static <T> T deserializeObject(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback) throws Exception
    {
        if (isNull(json))
        {
            return null;
        }
        Parser parser = new Parser(json);
        // Name and raw value pairs, collected in input order.
        ArrayList<String[]> properties = new ArrayList<String[]>();
        parser.expect('{');
        if (parser.peek() == '}')
        {
            parser.expect('}');
        }
        else
        {
            while (true)
            {
                String name = parser.readString();
                parser.expect(':');
                // readValue returns the value's text unparsed and the callback receives it as is;
                // {"a": [1, 2]} gives the pair a and "[1, 2]".
                properties.add(new String[] { name, parser.readValue() });
                if (parser.peek() == ',')
                {
                    parser.expect(',');
                    continue;
                }
                parser.expect('}');
                break;
            }
        }
        parser.end();
        // The object is created only after the whole text has parsed, so malformed input never
        // reaches creator; a repeated name calls the callback once per occurrence, in order.
        T obj = creator.invoke();
        for (String[] property : properties)
        {
            callback.invoke(obj, property[0], property[1]);
        }
        return obj;
    }

    public static <T> ArrayList<T> deserializeObjectArray(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback) throws Exception
    {
        if (isNull(json))
        {
            return null;
        }
        Parser parser = new Parser(json);
        ArrayList<String> items = new ArrayList<String>();
        parser.expect('[');
        if (parser.peek() == ']')
        {
            parser.expect(']');
        }
        else
        {
            while (true)
            {
                // Elements are only split here; each is parsed in full below.
                items.add(parser.readValue());
                if (parser.peek() == ',')
                {
                    parser.expect(',');
                    continue;
                }
                parser.expect(']');
                break;
            }
        }
        parser.end();
        ArrayList<T> list = new ArrayList<T>();
        for (String item : items)
        {
            // An element that is null yields a null entry, and one that is not an object throws at
            // the expected opening brace.
            list.add(deserializeObject(item, creator, callback));
        }
        return list;
    }
}
