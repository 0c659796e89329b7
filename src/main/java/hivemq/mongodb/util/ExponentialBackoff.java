/*
 * Computes randomized retry delays in milliseconds. The upper bound doubles with each retry and is
 * capped at the maximum.
 */
package hivemq.mongodb.util;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;

public class ExponentialBackoff {
    private final long minDelayMillis;
    private final long maxDelayMillis;

    public ExponentialBackoff(final @NotNull Duration minDelay, final @NotNull Duration maxDelay) {
        minDelayMillis = minDelay.toMillis();
        maxDelayMillis = maxDelay.toMillis();
    }

    public long nextDelay(final long retry) {
        final long clamped = Math.min(retry, 30L);
        // With a 100 ms minimum, a 10 s maximum and retry 3, the bound is 8 × 100 = 800, so the
        // result lies in 1..800. The shift stops at 30.
        final long stepDelay = Math.min((1L << clamped) * minDelayMillis, maxDelayMillis);
        final long randomized = ThreadLocalRandom.current().nextLong(stepDelay);
        return 1 + randomized;
    }
}
