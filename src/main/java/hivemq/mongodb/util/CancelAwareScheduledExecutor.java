package hivemq.mongodb.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Custom {@link ScheduledThreadPoolExecutor} which tracks the one-shot tasks it schedules.
 * <p>
 * On {@link #shutdown()}, delayed tasks that were cancelled by the shutdown are collected and, once this executor
 * has terminated (waiting at most one minute), run on a separate executor.
 * <p>
 * Tasks that were cancelled through the futures returned by {@link #schedule(Runnable, long, TimeUnit)} and
 * {@link #schedule(Callable, long, TimeUnit)} are not run again.
 */
public class CancelAwareScheduledExecutor extends ScheduledThreadPoolExecutor {
    /**
     * Holds one-shot tasks that are scheduled but not yet run. An entry leaves when its task
     * starts, is cancelled through its returned future, or is rejected. Entries found cancelled at
     * shutdown are run again.
     */
    private final @NotNull Set<TrackedTask<?>> trackedTasks = ConcurrentHashMap.newKeySet();
    /**
     * Created on the first shutdown that has tasks to rerun, and null until then.
     */
    private volatile @Nullable ExecutorService cancelledTaskExecutor = null;

    public CancelAwareScheduledExecutor(final int corePoolSize, final @NotNull ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
        // The tracking policy and the false delayed-task policy must stay in place, so both
        // setters below throw.
        super.setRejectedExecutionHandler(new TrackingRejectionPolicy());
        // cancelled delayed tasks are handled in shutdown() instead
        super.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /**
     * Another handler would leave rejected tasks in trackedTasks, and they would be rerun after
     * shutdown.
     */
    @Override
    public void setRejectedExecutionHandler(final @NotNull RejectedExecutionHandler handler) {
        throw new UnsupportedOperationException();
    }

    /**
     * The rerun relies on super.shutdown() cancelling delayed tasks. With true they would stay
     * queued here instead.
     */
    @Override
    public void setExecuteExistingDelayedTasksAfterShutdownPolicy(final boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized boolean awaitTermination(final long timeout, final @NotNull TimeUnit unit) throws InterruptedException {
        // we need to also check that the cancelled task executor terminated
        var timestamp = System.nanoTime();
        // Both waits together stay within the timeout. For example, with 10 s given and 4 s spent
        // here, the helper gets 6 s.
        var terminated = super.awaitTermination(timeout, unit);
        if (terminated && cancelledTaskExecutor != null) {
            var remainingTimeout = timeout - unit.convert(System.nanoTime() - timestamp, TimeUnit.NANOSECONDS);
            //noinspection NonAtomicOperationOnVolatileField,VolatileReferenceUsedAsCondition
            terminated = cancelledTaskExecutor.awaitTermination(remainingTimeout, unit);
        }
        return terminated;
    }

    @Override
    public synchronized @NotNull List<Runnable> shutdownNow() {
        // signal also the dependant executor
        var allTasks = super.shutdownNow();
        if (cancelledTaskExecutor != null) {
            // we made a copy, we can modify
            allTasks = new ArrayList<>(allTasks);
            allTasks.addAll(cancelledTaskExecutor.shutdownNow());
        }
        trackedTasks.clear();
        return allTasks;
    }

    @Override
    public synchronized void shutdown() {
        // A second call returns here, so the rerun is scheduled only once.
        if (super.isShutdown()) {
            // no need to process this twice
            return;
        }
        // This must come first. It cancels the delayed tasks, and only after that are they found
        // done and cancelled below.
        super.shutdown();

        var replacementTasks = new ArrayList<Callable<?>>();
        for (var scheduledTask : trackedTasks) {
            if (scheduledTask.isDone() && scheduledTask.isCancelled()) {
                replacementTasks.add(scheduledTask.getCallable());
            }
        }
        trackedTasks.clear();

        if (replacementTasks.isEmpty()) {
            return;
        }

        // Uses the same thread factory and core size as this pool.
        if (cancelledTaskExecutor == null) {
            final var threadFactory = getThreadFactory();
            //noinspection resource
            cancelledTaskExecutor = Executors.newScheduledThreadPool(getCorePoolSize(), threadFactory);
        }

        // wait for this executor to terminate, then run the cancelled tasks on the separate executor
        cancelledTaskExecutor.submit(() -> {
            // Waits at most one minute and does not check the result. The cancelled tasks are
            // resubmitted even if this executor is still running.
            super.awaitTermination(1L, TimeUnit.MINUTES);
            replacementTasks.forEach(task -> cancelledTaskExecutor.submit(task));
            // Submitted tasks still run after this shutdown, and then the helper terminates.
            cancelledTaskExecutor.shutdown();
            return null;
        });
    }

    @Override
    public @NotNull ScheduledFuture<?> schedule(final @NotNull Runnable command, final long delay, final @NotNull TimeUnit unit) {
        // Only one-shot tasks come back as TrackedTask. Periodic ones are returned unwrapped.
        var future = super.schedule(command, delay, unit);
        if (future instanceof TrackedTask) {
            //noinspection unchecked
            var trackingFuture = (TrackedTask<Void>) future;
            // The wrapper's cancel also drops the task from the set, so it is not rerun.
            future = new CancelAwareFuture<>(trackingFuture);
        }
        return future;
    }

    @Override
    public @NotNull <V> ScheduledFuture<V> schedule(final @NotNull Callable<V> callable, final long delay, final @NotNull TimeUnit unit) {
        var future = super.schedule(callable, delay, unit);
        if (future instanceof TrackedTask) {
            //noinspection unchecked
            var trackingFuture = (TrackedTask<V>) future;
            future = new CancelAwareFuture<>(trackingFuture);
        }
        return future;
    }

    @Override
    protected @NotNull <V> RunnableScheduledFuture<V> decorateTask(final @NotNull Callable<V> callable, final @NotNull RunnableScheduledFuture<V> task) {
        // Periodic tasks are not tracked, so they are never rerun after shutdown.
        if (task.isPeriodic()) {
            // we only want to track single tasks
            return task;
        }
        var trackedTask = new TrackedTask<>(task, callable);
        trackedTasks.add(trackedTask);
        return trackedTask;
    }

    @Override
    protected @NotNull <V> RunnableScheduledFuture<V> decorateTask(final @NotNull Runnable runnable, final @NotNull RunnableScheduledFuture<V> task) {
        if (task.isPeriodic()) {
            // we only want to track single tasks
            return task;
        }
        // Runnables are stored as callables so the rerun list holds a single type.
        var trackedTask = new TrackedTask<>(task, Executors.callable(runnable));
        trackedTasks.add(trackedTask);
        return trackedTask;
    }

    private final class TrackedTask<V> extends DelegatingRunnableScheduledFuture<V, RunnableScheduledFuture<V>> {

        private final @NotNull Callable<?> callable;

        private TrackedTask(final @NotNull RunnableScheduledFuture<V> delegate, final @NotNull Callable<?> callable) {
            super(delegate);
            this.callable = callable;
        }

        @Override
        public void run() {
            // Removed before running, so a started task is never rerun, even if it throws.
            trackedTasks.remove(this);
            super.run();
        }

        public @NotNull Callable<?> getCallable() {
            return callable;
        }
    }

    private final class CancelAwareFuture<V> extends DelegatingScheduledFuture<V, TrackedTask<V>> {

        private CancelAwareFuture(final @NotNull TrackedTask<V> delegate) {
            super(delegate);
        }

        @Override
        public boolean cancel(final boolean mayInterruptIfRunning) {
            // if a cancellation was successful, we also need to remove the task from the
            // tracked tasks, otherwise we will re-try it after the shutdown.
            var result = super.cancel(mayInterruptIfRunning);
            // Only a successful cancel removes the entry.
            if (result) {
                trackedTasks.remove(delegate);
            }
            return result;
        }
    }

    private final class TrackingRejectionPolicy extends AbortPolicy {

        @Override
        public void rejectedExecution(final @NotNull Runnable r, final @NotNull ThreadPoolExecutor e) {
            // A rejected task never runs, so it is dropped from the set before AbortPolicy throws
            // RejectedExecutionException.
            if (r instanceof TrackedTask) {
                trackedTasks.remove(r);
            }
            super.rejectedExecution(r, e);
        }
    }
}
