/*
 * Adds run and isPeriodic forwarding on top of DelegatingScheduledFuture. A wrapper can then take
 * the place of the executor's own task in its queue, and subclasses override only what they
 * change.
 */
package hivemq.mongodb.util;

import java.util.concurrent.RunnableScheduledFuture;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link RunnableScheduledFuture} that forwards all calls to a wrapped {@link RunnableScheduledFuture}.
 */
abstract class DelegatingRunnableScheduledFuture<V, T extends RunnableScheduledFuture<V>> extends DelegatingScheduledFuture<V, T> implements
        RunnableScheduledFuture<V> {

    protected DelegatingRunnableScheduledFuture(final @NotNull T delegate) {
        super(delegate);
    }

    @Override
    public boolean isPeriodic() {
        return delegate.isPeriodic();
    }

    @Override
    public void run() {
        delegate.run();
    }
}
