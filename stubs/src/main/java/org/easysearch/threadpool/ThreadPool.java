/* Stand-in for the host's ThreadPool: the thread context, a generic pool and a scheduler. */
package org.easysearch.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.easysearch.common.settings.Settings;
import org.easysearch.common.unit.TimeValue;
import org.easysearch.common.util.concurrent.ThreadContext;

public class ThreadPool {

    private final ThreadContext threadContext;
    private final ExecutorService generic = Executors.newCachedThreadPool(daemon("generic"));
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemon("scheduler"));

    public ThreadPool(final Settings settings) {
        this.threadContext = new ThreadContext(settings);
    }

    // Daemon threads, so that a pool left open does not keep the JVM alive.
    private static ThreadFactory daemon(final String name) {
        return runnable -> {
            final Thread thread = new Thread(runnable, "easysearch[" + name + "]");
            thread.setDaemon(true);
            return thread;
        };
    }

    public ThreadContext getThreadContext() {
        return threadContext;
    }

    public ExecutorService generic() {
        return generic;
    }

    /** The scheduler only hands the task to the generic pool; "generic" is the one executor there is. */
    public Scheduler.Cancellable scheduleWithFixedDelay(final Runnable command, final TimeValue interval, final String executor) {
        final ScheduledFuture<?> future = scheduler.scheduleWithFixedDelay(
            () -> generic.execute(command), interval.millis(), interval.millis(), TimeUnit.MILLISECONDS);
        return new Scheduler.Cancellable() {
            @Override
            public boolean cancel() {
                return future.cancel(false);
            }

            @Override
            public boolean isCancelled() {
                return future.isCancelled();
            }
        };
    }

    public void shutdown() {
        scheduler.shutdownNow();
        generic.shutdownNow();
    }
}
