/*
 * Base for tasks that run off the main thread one at a time. execute hands the task to a shared
 * static SerialExecutor, which queues it and gives the pool the next task only after the previous
 * one has finished. Tasks from all subclasses therefore run in the order they were submitted.
 */
package com.alnomex.evgenie.task;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executes a Task in Background
 */
public abstract class BackgroundTask implements Runnable {

    /**
     * A ThreadFactory implementation for this package
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable runnable) {
            // Threads are named BackgroundTask #1, #2 and so on, from a counter shared by the
            // whole pool.
            return new Thread(runnable, "BackgroundTask #" + counter.getAndIncrement());
        }
    };
    /**
     * The workqueue for the background task
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    /**
     * The backgroud threadpool
     */
    private static final Executor threadPool = new ThreadPoolExecutor(6, 32, 1, TimeUnit.SECONDS, BackgroundTask.workQueue,
            BackgroundTask.threadFactory);
    /**
     * This executor feeds the pool, which has 6 core threads, up to 32 threads, a 1-second idle
     * timeout and a queue of 10. Since it submits only one task at a time, the pool never holds
     * more than one of these tasks at once.
     */
    private static final Executor serialExecutor = new SerialExecutor();

    private static volatile Executor executor = BackgroundTask.serialExecutor;

    public final void execute() {
        BackgroundTask.executor.execute(this);
    }

    /**
     * This class allows Tasks to be started in the background serially
     */
    private static final class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        @Override
        public synchronized void execute(final Runnable command) {
            // The wrapper's finally calls scheduleNext even when the task throws, so one failure
            // does not stall the queue.
            this.tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }

            });
            // active is null only when nothing is running, so this call starts the queue;
            // otherwise the running task's wrapper picks up the new task when it finishes.
            if (this.active == null) {
                scheduleNext();
            }
        }

        synchronized void scheduleNext() {
            // When the queue is empty, poll sets active to null, which lets the next execute start
            // immediately.
            if ((this.active = tasks.poll()) != null) {
                BackgroundTask.threadPool.execute(this.active);
            }
        }

    }

}
