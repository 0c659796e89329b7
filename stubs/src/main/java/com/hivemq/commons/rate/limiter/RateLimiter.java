/*
 * Stand-in for the broker maker's commons library (not served by any registry), written from
 * the calls of this extension: only the members that it calls.
 */
package com.hivemq.commons.rate.limiter;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Limits how often an action runs per key: within one refresh period, the first count calls with
 * a key run the action, the next one calls onLimit once, and the rest are skipped until the period
 * is over.
 */
public final class RateLimiter {

    private final long countPerMessage;
    private final @NotNull Duration refreshPeriod;
    private final @NotNull Map<String, Window> windows = new HashMap<>();

    public RateLimiter(final long countPerMessage, final @NotNull Duration refreshPeriod) {
        this.countPerMessage = countPerMessage;
        this.refreshPeriod = refreshPeriod;
    }

    public void execute(
            final @NotNull String key,
            final @NotNull Runnable action,
            final @NotNull BiConsumer<Long, Duration> onLimit) {
        final long now = System.nanoTime();
        final long calls;
        synchronized (windows) {
            Window window = windows.get(key);
            if (window == null || now - window.start >= refreshPeriod.toNanos()) {
                window = new Window(now);
                windows.put(key, window);
            }
            calls = ++window.calls;
        }
        if (calls <= countPerMessage) {
            action.run();
        } else if (calls == countPerMessage + 1) {
            onLimit.accept(countPerMessage, refreshPeriod);
        }
    }

    private static final class Window {
        private final long start;
        private long calls;

        private Window(final long start) {
            this.start = start;
        }
    }
}
