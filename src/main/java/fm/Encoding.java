/*
 * Wraps a Charset; the private constructor leaves getUTF8's shared instance as the only way to get
 * one.
 */
package fm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// A text encoding.
public class Encoding
{
    private static final Encoding _utf8 = new Encoding(StandardCharsets.UTF_8);
    private Charset _charset;

    private Encoding(Charset charset)
    {
        _charset = charset;
    }

    public static Encoding getUTF8()
    {
        return _utf8;
    }

    public byte[] getBytes(String s)
    {
        // Unmappable characters, such as lone surrogates, become the charset's replacement bytes
        // instead of throwing.
        return s.getBytes(_charset);
    }
}
