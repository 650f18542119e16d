/*
 * Writes append to a ByteOutputStream or store into an array; stream reads consume the
 * ByteInputStream in order and array reads go by offset.
 */
package fm;

import java.io.EOFException;

// Big-endian (network order) reads and writes on byte streams and arrays; reads past the end throw.
public class NetworkBuffer
{
    public static void write8(int value, ByteOutputStream output)
    {
        // Only the low 8 bits are written, so 0x1ff writes 0xff.
        output.write(value);
    }

    public static void write8(int value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte)value;
    }

    public static void write16(int value, ByteOutputStream output)
    {
        // 0x1234 writes 0x12 then 0x34.
        output.write(value >> 8);
        output.write(value);
    }

    // A one-byte length, then the bytes.
    public static void writeOpaque8(byte[] bytes, ByteOutputStream output)
    {
        // The length must be 0 to 255 to fit the single byte.
        write8(bytes.length, output);
        output.write(bytes, 0, bytes.length);
    }

    public static int read8(ByteInputStream input) throws EOFException
    {
        int b = input.read();
        if (b < 0)
        {
            throw new EOFException();
        }
        return b;
    }

    public static int read8(byte[] buffer, int offset)
    {
        return buffer[offset] & 0xff;
    }

    public static int read16(ByteInputStream input) throws EOFException
    {
        // Java evaluates the left operand first, so the first byte read is the high one.
        return (read8(input) << 8) | read8(input);
    }

    public static byte[] read(int length, ByteInputStream input) throws EOFException
    {
        // Checking available first means a short buffer throws before anything is consumed.
        if (input.available() < length)
        {
            throw new EOFException();
        }
        byte[] bytes = new byte[length];
        input.read(bytes, 0, length);
        return bytes;
    }

    public static byte[] readOpaque8(ByteInputStream input) throws EOFException
    {
        return read(read8(input), input);
    }
}
