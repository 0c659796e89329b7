/*
 * Schedules one-shot tasks an hour ahead, one of them cancelled through its own future, plus a
 * periodic task, then shuts the executor down. On shutdown the pending one-shot tasks run once
 * right away, while the cancelled task and the periodic task never run, even with shutdown called
 * twice.
 */
package hivemq.mongodb.util;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CancelAwareScheduledExecutorTest {

    @Test
    void shutdown_rerunsDelayedTasks_butNotOwnCancelsOrPeriodicTasks() throws InterruptedException {
        final CancelAwareScheduledExecutor executor =
                new CancelAwareScheduledExecutor(1, Executors.defaultThreadFactory());
        final AtomicInteger delayed = new AtomicInteger();
        final AtomicInteger delayedCallable = new AtomicInteger();
        final AtomicInteger cancelled = new AtomicInteger();
        final AtomicInteger periodic = new AtomicInteger();
        executor.schedule(delayed::incrementAndGet, 1, TimeUnit.HOURS);
        executor.schedule(delayedCallable::incrementAndGet, 1, TimeUnit.HOURS);
        // Cancelling succeeds because the task is still an hour away from running.
        assertTrue(executor.schedule(cancelled::incrementAndGet, 1, TimeUnit.HOURS).cancel(false));
        executor.scheduleAtFixedRate(periodic::incrementAndGet, 1, 1, TimeUnit.HOURS);

        executor.shutdown();
        // A second shutdown must not run the pending tasks again; the counts of exactly 1 below
        // prove this.
        executor.shutdown();
        // Termination within seconds, long before the hour is up, shows the pending tasks ran at
        // shutdown instead of waiting out their delay.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(1, delayed.get());
        assertEquals(1, delayedCallable.get());
        assertEquals(0, cancelled.get());
        assertEquals(0, periodic.get());
    }
}
