/*
 * Holds the extension-wide latency timer and the success, failed, retry and incoming counters that
 * every RouteMetrics also increments. It also registers a gauge of messages still in progress
 * across all routes. As a singleton, one instance is shared, so updates from all routes sum into
 * the same counters.
 */
package hivemq.mongodb.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
public class TotalMetrics {

    private final @NotNull Timer latency;
    private final @NotNull Counter failed;
    private final @NotNull Counter retry;
    private final @NotNull Counter success;
    private final @NotNull Counter consumerIncoming;

    private final @NotNull MetricRegistry registry;

    @Inject
    public TotalMetrics(final @NotNull MetricRegistry registry) {
        this.registry = registry;

        latency = registry.timer("com.hivemq.extensions.mongodb.mqtt-to-mongodb.total.latency");

        failed = registry.counter("com.hivemq.extensions.mongodb.mqtt-to-mongodb.total.failed.count");
        retry = registry.counter("com.hivemq.extensions.mongodb.mqtt-to-mongodb.total.retry.count");
        success = registry.counter("com.hivemq.extensions.mongodb.mqtt-to-mongodb.total.success.count");
        consumerIncoming = registry.counter("com.hivemq.extensions.mongodb.mqtt-to-mongodb.total.consumer-incoming.count");

        // Uses the same arithmetic as the per-route gauge: incoming minus successes and failures,
        // with retries ignored.
        registry.registerGauge("com.hivemq.extensions.mongodb.mqtt-to-mongodb.total.in-progress.count.current",
                () -> consumerIncoming.getCount() - (success.getCount() + failed.getCount()));
    }

    public @NotNull Timer getLatency() {
        return latency;
    }

    public @NotNull Counter getFailed() {
        return failed;
    }

    public @NotNull Counter getRetry() {
        return retry;
    }

    public @NotNull Counter getSuccess() {
        return success;
    }

    public @NotNull Counter getConsumerIncoming() {
        return consumerIncoming;
    }

    /**
     * Removes every gauge under the extension prefix, which covers this total gauge and each
     * route's in-progress gauge, so that they can be registered again. Timers, counters and
     * histograms stay in the registry.
     */
    public void unregisterGauges() {
        registry.removeMatching((name, metric) -> name.startsWith("com.hivemq.extensions.mongodb.") && metric instanceof Gauge);
    }
}
