/*
 * Every level funnels into write, which prints one line to standard error when its level's flag
 * allows it. Info and error always print.
 */
package fm;

// Writes log lines to standard error. Debug is off by default; info, warn and error are on.
public class Log
{
    private static boolean _isDebugEnabled = false;
    private static boolean _isWarnEnabled = true;

    public static boolean getIsDebugEnabled()
    {
        return _isDebugEnabled;
    }

    public static boolean getIsWarnEnabled()
    {
        return _isWarnEnabled;
    }

    private static void write(boolean enabled, String level, String message, Exception ex)
    {
        if (enabled)
        {
            // The exception is shown through its toString, so no stack trace is printed; for
            // example "WARN lost peer java.io.IOException: closed".
            System.err.println(level + " " + message + (ex == null ? "" : " " + ex));
        }
    }

    public static void debug(String message)
    {
        write(_isDebugEnabled, "DEBUG", message, null);
    }

    public static void debug(String message, Exception ex)
    {
        write(_isDebugEnabled, "DEBUG", message, ex);
    }

    public static void debugFormat(String format, String[] args)
    {
        // Checking the flag first skips formatting when debug is off; the other format methods
        // format before the level check.
        if (_isDebugEnabled)
        {
            debug(StringExtensions.format(format, (Object[])args));
        }
    }

    public static void info(String message)
    {
        write(true, "INFO", message, null);
    }

    public static void infoFormat(String format, String[] args)
    {
        // Info always prints, so no check is needed.
        info(StringExtensions.format(format, (Object[])args));
    }

    public static void warn(String message)
    {
        write(_isWarnEnabled, "WARN", message, null);
    }

    public static void warn(String message, Exception ex)
    {
        write(_isWarnEnabled, "WARN", message, ex);
    }

    public static void warnFormat(String format, String[] args)
    {
        // The message is formatted even when warnings are off, since warn checks afterwards.
        warn(StringExtensions.format(format, (Object[])args));
    }

    public static void error(String message)
    {
        write(true, "ERROR", message, null);
    }

    public static void error(String message, Exception ex)
    {
        write(true, "ERROR", message, ex);
    }

    public static void errorFormat(String format, String[] args)
    {
        error(StringExtensions.format(format, (Object[])args));
    }
}
