/*
 * Builds and shifts java.util.Date values and converts them to tick counts.
 */
package fm;

import java.util.Calendar;
import java.util.Date;

// Dates from the real clock; ticks are 100 ns units since 0001-01-01.
public class DateExtensions
{
    /**
     * Ticks at the Unix epoch, the instant where getTime returns 0.
     */
    private static final long _epochTicks = 621355968000000000L;

    public static Date getNow()
    {
        return new Date();
    }

    public static Date getUtcNow()
    {
        return new Date();
    }

    public static long getTicks(Date date)
    {
        // One millisecond is 10,000 ticks of 100 ns, then the epoch offset is added.
        return date.getTime() * 10000L + _epochTicks;
    }

    public static Date addSeconds(Date date, int seconds)
    {
        // Multiplying by 1000L keeps the product in long, so large second counts do not overflow
        // int.
        return new Date(date.getTime() + seconds * 1000L);
    }

    // Local time; month counts from 1.
    public static Date createDate(int year, int month, int day, int hour, int minute, int second)
    {
        Calendar c = Calendar.getInstance();
        // Clearing drops the current time's milliseconds, which set would leave in place.
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTime();
    }
}
