/*
 * Throttles calls to the subclass's run: execute runs it at once when more than the interval has
 * passed since the last run, and otherwise schedules one delayed run on a timer thread, cancelling
 * any pending one so a burst collapses into a single trailing call. Both paths run under the
 * instance lock.
 */
package com.nokia.xpress.utils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Regulator
{
    private final int mMaxTimeInMillisBetweenCalls;
    private final Timer mDelayedTimer;
    private TimerTask mDelayedTimerTask;

    public long mLastExecution = 0L;

    public Regulator(int maxTimeInMillisBetweenCalls)
    {
        mMaxTimeInMillisBetweenCalls = maxTimeInMillisBetweenCalls;
        mDelayedTimer = new Timer();
        mDelayedTimerTask = null;
    }

    protected abstract void run();

    public synchronized void execute()
    {
        if (mDelayedTimerTask != null) mDelayedTimerTask.cancel();

        final long currentTime = System.currentTimeMillis();

        if (currentTime - mLastExecution > mMaxTimeInMillisBetweenCalls)
        {
            run();
            mLastExecution = currentTime;
        }
        else
        {
            mDelayedTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    synchronized (Regulator.this)
                    {
                        Regulator.this.run();
                        // The stamp is when execute was called, not when the task fires: with a
                        // 500 ms interval, execute at 0 runs, at 200 schedules for 700, and a call
                        // at 750 runs at once since 750 - 200 > 500.
                        mLastExecution = currentTime;
                    }
                }
            };

            mDelayedTimer.schedule(mDelayedTimerTask, mMaxTimeInMillisBetweenCalls);
        }
    }

    public void destroy()
    {
        if (mDelayedTimer!=null)
        {
            mDelayedTimer.cancel();
        }
    }
}
