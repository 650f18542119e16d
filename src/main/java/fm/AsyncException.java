package fm;

// Rethrows an exception on a thread of its own, so it reaches the uncaught exception handler
// without unwinding the caller.
public class AsyncException
{
    public static void asyncThrow(final Exception exception, final String source)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                throw new RuntimeException(StringExtensions.format("Unhandled exception in {0}.", source), exception);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
