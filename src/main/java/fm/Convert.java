/*
 * Standard Base64 with padding; {1, 2, 3} becomes "AQID".
 */
package fm;

import java.util.Base64;

// Conversions to text.
public class Convert
{
    public static String toBase64String(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
