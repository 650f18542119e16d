package fm;

import java.io.ByteArrayInputStream;

// An input stream over a byte array.
public class ByteInputStream extends ByteArrayInputStream
{
    public ByteInputStream(byte[] bytes)
    {
        super(bytes);
    }
}
