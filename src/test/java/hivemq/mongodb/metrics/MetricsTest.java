/*
 * Drives two route metric objects that share one total through their event methods and reads the
 * results back from the shared MetricRegistry by name. Each route event also raises the matching
 * total counter, and each in-progress gauge reports incoming minus successful minus failed events,
 * so retries leave it unchanged. The test then checks cleanup: the total removes every in-progress
 * gauge, those of the routes included, while counters and gauges registered by others stay.
 */
package hivemq.mongodb.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MetricsTest {

    /**
     * Every metric name starts with this prefix, followed by the route id or "total".
     */
    private static final String PREFIX = "com.hivemq.extensions.mongodb.mqtt-to-mongodb.";

    @Test
    void routeEvents_addToRouteAndTotal_gaugesCountInProgress_andUnregisterOnlyOwnGauges() {
        final MetricRegistry registry = new MetricRegistry();
        final TotalMetrics total = new TotalMetrics(registry);
        final RouteMetrics a = new RouteMetrics("a", registry, total);
        final RouteMetrics b = new RouteMetrics("b", registry, total);
        for (int i = 0; i < 5; i++) {
            a.onConsumerIncoming();
        }
        a.onSuccess(2);
        a.onFailure(1);
        a.onRetry(4);
        b.onConsumerIncoming();
        b.onSuccess(1);

        assertEquals(5, registry.counter(PREFIX + "a.consumer-incoming.count").getCount());
        assertEquals(2, registry.counter(PREFIX + "a.success.count").getCount());
        assertEquals(1, registry.counter(PREFIX + "a.failed.count").getCount());
        assertEquals(4, registry.counter(PREFIX + "a.retry.count").getCount());
        assertEquals(6, registry.counter(PREFIX + "total.consumer-incoming.count").getCount());
        assertEquals(3, registry.counter(PREFIX + "total.success.count").getCount());
        assertEquals(1, registry.counter(PREFIX + "total.failed.count").getCount());
        assertEquals(4, registry.counter(PREFIX + "total.retry.count").getCount());
        // Route a had 5 incoming, 2 successful and 1 failed events, so 5 - 2 - 1 = 2 are in
        // progress; b has 1 - 1 = 0, and the total sums both to 2.
        assertEquals(2L, registry.getGauges().get(PREFIX + "a.in-progress.count.current").getValue());
        assertEquals(0L, registry.getGauges().get(PREFIX + "b.in-progress.count.current").getValue());
        assertEquals(2L, registry.getGauges().get(PREFIX + "total.in-progress.count.current").getValue());

        // A second route with an id already in use is refused while the first one's gauges are
        // still registered.
        assertThrows(IllegalArgumentException.class, () -> new RouteMetrics("a", registry, total));
        registry.registerGauge("other.gauge", (Gauge<Long>) () -> 1L);
        total.unregisterGauges();
        // Only other.gauge remains, so all three in-progress gauges went, while the counter
        // checked next keeps its count of 5.
        assertEquals(1, registry.getGauges().size());
        assertEquals(5, registry.counter(PREFIX + "a.consumer-incoming.count").getCount());
        // With the gauges removed, the id a can be registered again without an exception.
        new RouteMetrics("a", registry, total);
    }
}
