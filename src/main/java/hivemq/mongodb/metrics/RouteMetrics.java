/*
 * Keeps per-route Dropwizard metrics whose names embed the route id. It mirrors every incoming,
 * success, failure and retry count into the shared TotalMetrics counters, so totals and route
 * values move together. Callers time work with the returned timers and report outcomes through the
 * on* methods. Batch sizes go only to the per-route histogram.
 */
package hivemq.mongodb.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import dagger.assisted.Assisted;
import dagger.assisted.AssistedInject;

import org.jetbrains.annotations.NotNull;

public class RouteMetrics {

    private final @NotNull Timer latency;
    private final @NotNull Counter failed;
    private final @NotNull Counter retry;
    private final @NotNull Counter success;
    private final @NotNull Counter consumerIncoming;

    private final @NotNull Histogram batchSize;

    private final @NotNull TotalMetrics totalMetrics;

    @AssistedInject
    public RouteMetrics(final @Assisted @NotNull String id, final @NotNull MetricRegistry registry,
            final @NotNull TotalMetrics totalMetrics) {
        this.totalMetrics = totalMetrics;

        // Each name is built by replacing the placeholder with the id, so the id "orders" yields
        // com.hivemq.extensions.mongodb.mqtt-to-mongodb.orders.latency. The timer and counter
        // calls return the metric already registered under a name.
        latency =
                registry.timer("com.hivemq.extensions.mongodb.mqtt-to-mongodb.[route-id].latency".replace("[route-id]", id));

        success = registry.counter("com.hivemq.extensions.mongodb.mqtt-to-mongodb.[route-id].success.count"
                .replace("[route-id]", id));
        retry = registry.counter("com.hivemq.extensions.mongodb.mqtt-to-mongodb.[route-id].retry.count"
                .replace("[route-id]", id));
        failed = registry.counter("com.hivemq.extensions.mongodb.mqtt-to-mongodb.[route-id].failed.count"
                .replace("[route-id]", id));
        consumerIncoming =
                registry.counter("com.hivemq.extensions.mongodb.mqtt-to-mongodb.[route-id].consumer-incoming.count"
                        .replace("[route-id]", id));

        // Counts messages taken in but not yet finished: 10 incoming, 6 successes and 1 failure
        // read as 3, and retries are not subtracted. Registering a gauge under a name that is
        // already present throws, so the same id cannot be built twice while its gauge remains.
        registry.registerGauge("com.hivemq.extensions.mongodb.mqtt-to-mongodb.[route-id].in-progress.count.current"
                        .replace("[route-id]", id),
                () -> consumerIncoming.getCount() - (success.getCount() + failed.getCount()));

        batchSize = registry.histogram("com.hivemq.extensions.mongodb.mqtt-to-mongodb.[route-id].batch.size"
                .replace("[route-id]", id));
    }

    public void onConsumerIncoming() {
        totalMetrics.getConsumerIncoming().inc();
        consumerIncoming.inc();
    }

    public void onFailure(final long count) {
        totalMetrics.getFailed().inc(count);
        failed.inc(count);
    }

    public void onRetry(final long count) {
        totalMetrics.getRetry().inc(count);
        retry.inc(count);
    }

    public void onSuccess(final long count) {
        totalMetrics.getSuccess().inc(count);
        success.inc(count);
    }

    /**
     * Only the route records batch sizes, because TotalMetrics has no histogram.
     */
    public void recordBatchSize(final int batchSize) {
        this.batchSize.update(batchSize);
    }

    public @NotNull Timer getLatency() {
        return latency;
    }

    public @NotNull Timer getTotalLatency() {
        return totalMetrics.getLatency();
    }
}
