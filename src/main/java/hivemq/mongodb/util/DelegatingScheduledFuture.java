/*
 * Passes every ScheduledFuture call to the held delegate. Subclasses override single methods, such
 * as cancel, to add side effects around the delegate's result.
 */
package hivemq.mongodb.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link ScheduledFuture} that forwards all calls to a wrapped {@link ScheduledFuture}.
 */
abstract class DelegatingScheduledFuture<V, T extends ScheduledFuture<V>> implements ScheduledFuture<V> {

    /**
     * This field is protected so that subclasses can reach the wrapped future directly, for
     * example to drop it from a tracking set after a successful cancel.
     */
    protected final @NotNull T delegate;

    protected DelegatingScheduledFuture(final @NotNull T delegate) {
        this.delegate = delegate;
    }

    @Override
    public long getDelay(final @NotNull TimeUnit unit) {
        return delegate.getDelay(unit);
    }

    @Override
    public int compareTo(final @NotNull Delayed o) {
        return compareDelayed(o);
    }

    /**
     * Ordering comes from the delegate, so a wrapper sorts in a delay queue exactly where its
     * wrapped task would. compareTo routes here, which leaves a public hook for subclasses.
     */
    public int compareDelayed(final @NotNull Delayed o) {
        return delegate.compareTo(o);
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

    @Override
    @Nullable
    public V get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }

    @Override
    @Nullable
    public V get(final long timeout, final @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, unit);
    }
}
