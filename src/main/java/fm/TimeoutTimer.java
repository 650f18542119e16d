package fm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// A one-shot timer that calls back with its state after a timeout unless stopped first.
public class TimeoutTimer
{
    /**
     * Daemon threads, so pending timers never keep the JVM alive.
     */
    private static final ThreadFactory _daemons = new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r, "fm-timeout");
            thread.setDaemon(true);
            return thread;
        }
    };
    /**
     * One thread for every timer; it only hands each firing to the pool.
     */
    private static final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor(_daemons);
    // Callbacks run on pooled threads, so a slow callback holds up no other timer.
    private static final ExecutorService _callbacks = Executors.newCachedThreadPool(_daemons);

    private SingleAction<Object> _callback;
    private Object _state;
    /**
     * Shared by the firing thread and stop(); whichever compareAndSet wins decides, so the
     * callback runs at most once.
     */
    private final AtomicBoolean _done = new AtomicBoolean(false);
    private ScheduledFuture<?> _future;

    public TimeoutTimer(SingleAction<Object> callback, Object state)
    {
        _callback = callback;
        _state = state;
    }

    /**
     * Timeout in milliseconds; a negative timeout fires at once.
     */
    public void start(int timeout)
    {
        _future = _scheduler.schedule(new Runnable()
        {
            public void run()
            {
                // Handing off keeps the scheduler thread free, so firings of other timers are not
                // delayed.
                _callbacks.execute(new Runnable()
                {
                    public void run()
                    {
                        // Fires only if no stop() got in first.
                        if (_done.compareAndSet(false, true))
                        {
                            _callback.invoke(_state);
                        }
                    }
                });
            }
        }, Math.max(timeout, 0), TimeUnit.MILLISECONDS);
    }

    // True when this call stopped the timer before it fired; false once it fired or was stopped.
    public boolean stop()
    {
        if (!_done.compareAndSet(false, true))
        {
            return false;
        }
        // Null when stop() comes before start(); _done is already set, so a later start never
        // invokes the callback.
        if (_future != null)
        {
            // No interrupt: if the firing is already under way, the set _done keeps the callback
            // from running.
            _future.cancel(false);
        }
        return true;
    }
}
