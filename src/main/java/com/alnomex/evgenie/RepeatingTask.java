/*
 * Folds bursts of trigger calls into throttled runs of doWork on a background scheduler thread.
 * trigger passes scheduleRun to a BackgroundTask. scheduleRun holds a one-permit semaphore while
 * it picks a delay, records lastRunTime and, unless a run is already pending, submits a runnable
 * to a new single-thread scheduler. When that runnable fires, it either runs doWork with onPreRun
 * and onPostRun posted to the handler, or, if triggers are still recent, reschedules after
 * maxIntervalSeconds. onPreRun is only posted, so it is not sure to finish before doWork starts.
 */
package com.alnomex.evgenie;

import android.os.Handler;

import com.alnomex.evgenie.task.BackgroundTask;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RepeatingTask {
    private static final Logger LOG = LoggerFactory.getLogger(RepeatingTask.class);

    private final int intervalSeconds;
    private final int maxIntervalSeconds;

    /**
     * Makes the delay choice, the lastRunTime update and the pending check in scheduleRun happen
     * as one step.
     */
    private Semaphore lock;
    /**
     * True from the time a run is submitted until it actually executes; unforced triggers in that
     * window are dropped.
     */
    private AtomicBoolean pending;

    private Handler handler;
    /**
     * Time in ms of the latest unforced scheduleRun; forced reschedules leave it unchanged.
     */
    private long lastRunTime;
    /**
     * Stays 0 until a run completes with a handler, so the 60 s condition is false at first and
     * the first run is never deferred.
     */
    private long lastCompletedTime;

    public RepeatingTask(Handler handler, int intervalSeconds, int maxIntervalSeconds) {
        super();

        this.handler = handler;
        this.intervalSeconds = intervalSeconds;
        this.maxIntervalSeconds = maxIntervalSeconds;

        this.lock = new Semaphore(1);
        this.pending = new AtomicBoolean(false);
    }

    public final void trigger() {
        new BackgroundTask() {
            @Override
            public final void run() {
                scheduleRun(RepeatingTask.this, false);
            }
        }.execute();
    }

    /**
     * force true runs the work at once. force false first checks whether triggers are still
     * arriving and may defer.
     */
    private Runnable createRunnable(final boolean force) {
        return new Runnable() {
            public final void run() {
                long now = System.currentTimeMillis();
                // mustDefer is true when the last trigger is within
                // intervalSeconds and the last completion within 60 s; then the run is rescheduled
                // after maxIntervalSeconds.
                boolean mustDefer = !force &&
                        (now - RepeatingTask.this.lastRunTime <= 1000 * RepeatingTask.this.intervalSeconds) &&
                            (now - RepeatingTask.this.lastCompletedTime <= 60*1000L);

                if(force || !mustDefer) {
                    RepeatingTask.this.pending.set(false);

                    if (RepeatingTask.this.handler != null) {
                        RepeatingTask.this.handler.post(new Runnable() {
                            public final void run() {
                                RepeatingTask.this.onPreRun();
                            }
                        });
                    }

                    // doWork runs on the scheduler's pool thread, not on the handler's thread.
                    RepeatingTask.this.doWork();
                    if (RepeatingTask.this.handler != null) {
                        RepeatingTask.this.lastCompletedTime = System.currentTimeMillis();
                        RepeatingTask.this.handler.post(new Runnable() {
                            public final void run() {
                                RepeatingTask.this.onPostRun();
                            }
                        });
                    } else {
                        LOG.error("Handler null");
                    }
                }
                else {
                    // pending stays true, so new triggers are still dropped. The rescheduled
                    // runnable is unforced unless maxIntervalSeconds is 0, so it can defer again
                    // and again while triggers keep coming.
                    RepeatingTask.scheduleRun(RepeatingTask.this, true);
                }
            }
        };
    }

    static void scheduleRun(RepeatingTask repeatingTask, boolean force) {
        try {

            repeatingTask.lock.acquire();

            // Delay in seconds; 0 means run at once with force. Example with intervalSeconds 5: a
            // trigger 4 s after the previous one (within 6 s) gets t=5, and one 10 s later gets
            // t=0.
            int t = 0;

            if(force) {
                t = (repeatingTask.maxIntervalSeconds);
            }
            else {
                long now = System.currentTimeMillis();
                if (now - repeatingTask.lastRunTime <= (1000 * (repeatingTask.intervalSeconds+1))) {
                    t = (repeatingTask.intervalSeconds);
                }
                repeatingTask.lastRunTime = (now);
            }

            // A forced call always submits; otherwise compareAndSet lets through only the first
            // trigger while none is pending.
            if (force || repeatingTask.pending.compareAndSet(false, true)) {
                ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
                if (t == 0) {
                    scheduler.execute(repeatingTask.createRunnable(true));
                } else {
                    scheduler.schedule(repeatingTask.createRunnable(false), t, TimeUnit.SECONDS);
                }
                // Submitted tasks still run; this only lets the pool thread end afterwards
                scheduler.shutdown();
            }
        } catch (InterruptedException e) {
            LOG.error(e.getMessage(), e);
        }
        catch(Exception e) {
            LOG.error(e.getMessage(), e);
        }
        finally {
            try {
                repeatingTask.lock.release();
            }
            catch(Exception ex) {
                LOG.error(ex.getMessage());
            }
        }
    }

    protected abstract void doWork();
    protected abstract void onPostRun();
    protected abstract void onPreRun();
}
