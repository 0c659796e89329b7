/*
 * Samples many delays per retry count to check that each lies from 1 up to the minimum doubled
 * once per retry, capped at the maximum.
 */
package hivemq.mongodb.util;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ExponentialBackoffTest {

    @Test
    void delay_liesBetweenOneAndTheDoubledMinimum_cappedAtTheMaximum() {
        final ExponentialBackoff backoff = new ExponentialBackoff(Duration.ofMillis(100), Duration.ofMillis(1000));
        // With a 100 ms minimum the bounds are 100, 200, 400, 800, then 1600 capped to 1000; retry
        // 63 checks the cap still holds where 100 * 2^63 would not fit in a long.
        final long[] bounds = {100, 200, 400, 800, 1000, 1000};
        final long[] retries = {0, 1, 2, 3, 4, 63};
        for (int i = 0; i < retries.length; i++) {
            long highest = 0;
            for (int draw = 0; draw < 2000; draw++) {
                final long delay = backoff.nextDelay(retries[i]);
                assertTrue(delay >= 1 && delay <= bounds[i], "retry " + retries[i] + " gave " + delay);
                highest = Math.max(highest, delay);
            }
            // The largest of 2000 draws must pass three quarters of the bound, for example 300
            // when the bound is 400, so delays reach near the top of the range instead of staying
            // low.
            assertTrue(highest > bounds[i] * 3 / 4, "retry " + retries[i] + " never came near " + bounds[i]);
        }
    }
}
