/*
 * Converts between bytes, integers and hex text, and slices and compares byte arrays; multi-byte
 * values put the most significant byte first. Each method stands alone and keeps no state.
 */
package fm;

import java.util.Arrays;

// Byte array helpers; "Network" means big-endian.
public class BitAssistant
{
    public static void copy(byte[] source, int sourceIndex, byte[] destination, int destinationIndex, int length)
    {
        // Overlapping ranges in one array copy correctly, as System.arraycopy behaves as if
        // through a temporary copy.
        System.arraycopy(source, sourceIndex, destination, destinationIndex, length);
    }

    public static byte[] subArray(byte[] array, int offset)
    {
        return subArray(array, offset, array.length - offset);
    }

    public static byte[] subArray(byte[] array, int offset, int count)
    {
        return Arrays.copyOfRange(array, offset, offset + count);
    }

    public static boolean sequencesAreEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    public static boolean sequencesAreEqual(byte[] a, int aOffset, byte[] b, int bOffset, int length)
    {
        // Out-of-range windows give false instead of throwing.
        if (aOffset < 0 || bOffset < 0 || aOffset + length > a.length || bOffset + length > b.length)
        {
            return false;
        }
        return Arrays.equals(a, aOffset, aOffset + length, b, bOffset, bOffset + length);
    }

    // Two hex digits a byte.
    public static byte[] getHexBytes(String hex)
    {
        // An odd-length string drops its last character, and a non-hex pair throws
        // NumberFormatException; "0aff" gives {0x0a, 0xff}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] getShortBytesNetwork(short value)
    {
        // Shifting then casting keeps each byte's low 8 bits: 0x1234 gives {0x12, 0x34}.
        return new byte[] { (byte)(value >> 8), (byte)value };
    }

    // The low 16 bits of value.
    public static byte[] getShortBytesFromIntegerNetwork(int value)
    {
        return new byte[] { (byte)(value >> 8), (byte)value };
    }

    public static short toShortNetwork(byte[] bytes, int offset)
    {
        // Masking with 0xff stops sign extension; {0x12, 0x34} gives 0x1234.
        return (short)(((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
    }

    // Unsigned 16 bits.
    public static int toIntegerFromShortNetwork(byte[] bytes, int offset)
    {
        // {0xff, 0xfe} is the short -2, and masking gives 65534.
        return toShortNetwork(bytes, offset) & 0xffff;
    }

    public static long toLongNetwork(byte[] bytes, int offset)
    {
        long value = 0;
        for (int i = 0; i < 8; i++)
        {
            // Each step shifts in the next byte, so the byte at offset ends up most significant.
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }
}
