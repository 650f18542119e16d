package fm;

import java.util.Random;

// A random number source shared by all threads.
public class LockedRandomizer
{
    private static final Random _random = new Random();

    // From 0 up to, not including, maxValue.
    public static synchronized int next(int maxValue)
    {
        return _random.nextInt(maxValue);
    }

    // From minValue up to, not including, maxValue.
    public static synchronized int next(int minValue, int maxValue)
    {
        return minValue + _random.nextInt(maxValue - minValue);
    }

    public static synchronized void nextBytes(byte[] buffer)
    {
        _random.nextBytes(buffer);
    }
}
