package fm;

// A thread that runs a callback, which is handed the thread itself to drive its loop.
public class ManagedThread
{
    private Thread _thread;

    public ManagedThread(final SingleAction<ManagedThread> callback)
    {
        final ManagedThread self = this;
        _thread = new Thread(new Runnable()
        {
            public void run()
            {
                callback.invoke(self);
            }
        });
    }

    public void setIsBackground(boolean value)
    {
        _thread.setDaemon(value);
    }

    public void start()
    {
        _thread.start();
    }

    public static void sleep(int milliseconds) throws InterruptedException
    {
        Thread.sleep(milliseconds);
    }

    // Ends the loop with an exception once the thread has been interrupted.
    public void loopBegin() throws InterruptedException
    {
        if (_thread.isInterrupted())
        {
            throw new InterruptedException("Thread interrupted.");
        }
    }

    // Gives other threads a turn between passes.
    public void loopEnd()
    {
        Thread.yield();
    }
}
