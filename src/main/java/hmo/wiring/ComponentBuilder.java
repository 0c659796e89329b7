/*
 * Assembles one MqttToMongoDbRouteManager from six inputs that the nested Builder collects through
 * its with overloads. The constructor turns each input into a Dagger provider and wraps every
 * created object in DoubleCheck, so the first get creates it and later gets return that same
 * instance. The metrics, rate limiter, retry executor and backoff are handed on as providers, and
 * the consumer factory reads them from those providers. Log settings, options and the registry are
 * null-checked when Builder.build() runs. The consumer service, consumer options factory and
 * health service are checked only on the first build() of the manager.
 */
package hmo.wiring;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extensions.mongodb.MqttToMongoDbRouteManager;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;

import app.route.MqttToMongoDbOptions;
import app.settings.LogRateLimitSettings;
import hivemq.mongodb.metrics.RouteMetricsFactory;
import hivemq.mongodb.metrics.TotalMetrics;
import hivemq.mongodb.metrics.TotalMetricsFactory;
import hivemq.mongodb.util.CancelAwareScheduledExecutor;
import hivemq.mongodb.util.ExponentialBackoff;
import hivemq.mongodb.util.UncaughtExceptionLogger;
import hmo.metrics.OutgoingMetrics;
import hmo.mongodb.MongoInsertConsumerFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wires the route manager with what it needs, in the way of the written-out factories. Everything
 * that is created here exists once per component: TotalMetrics registers a gauge, and the retry
 * executor that the consumers schedule on is the one that the manager shuts down.
 */
public final class ComponentBuilder {

    /**
     * Passed as the second constructor argument of OutgoingMetrics; 5120 is 5 × 1024.
     */
    private static final long OUTGOING_BLOCK_SIZE_BYTES = 5120;

    /**
     * Memoized through DoubleCheck, so build() returns the same manager on every call after the
     * first.
     */
    private final @NotNull Provider<MqttToMongoDbRouteManager> routeManagerProvider;

    private ComponentBuilder(final @NotNull Builder builder) {
        // requireNonNull makes Builder.build() throw NullPointerException if with(...) was never
        // called for these settings or options.
        final LogRateLimitSettings logRateLimitSettings = Objects.requireNonNull(builder.logRateLimitSettings);
        final MqttToMongoDbOptions options = Objects.requireNonNull(builder.options);
        // InstanceFactory hands out the registry it was given, so all metrics register in the
        // caller's registry rather than in a new one.
        final Provider<MetricRegistry> registryProvider =
                InstanceFactory.create(Objects.requireNonNull(builder.metricRegistry));
        final Provider<MqttToMongoDbOptions> optionsProvider = InstanceFactory.create(options);
        // One memoized TotalMetrics is shared by the route metrics factory and the route manager.
        final Provider<TotalMetrics> totalMetricsProvider = DoubleCheck.provider(TotalMetricsFactory.of(registryProvider));
        // The same OutgoingMetrics instance reaches both the consumer factory, through this
        // provider, and the manager, through get().
        final Provider<OutgoingMetrics> outgoingMetricsProvider =
                DoubleCheck.provider(() -> new OutgoingMetrics(registryProvider.get(), OUTGOING_BLOCK_SIZE_BYTES));
        // The limiter is built lazily from the log rate limit settings, on the first request for
        // it.
        final Provider<RateLimiter> rateLimiterProvider = DoubleCheck.provider(() -> new RateLimiter(
                logRateLimitSettings.getCountPerMessage(), logRateLimitSettings.getCountRefreshPeriod()));
        // Threads are named mqtt-to-mongodb-retry-0, mqtt-to-mongodb-retry-1 and so on, and their
        // uncaught exceptions go to UncaughtExceptionLogger. Memoization makes the executor used
        // by the consumers the same one the manager receives.
        final Provider<ScheduledExecutorService> retryExecutorProvider =
                DoubleCheck.provider(() -> new CancelAwareScheduledExecutor(options.getRetryThreadCount(),
                        new ThreadFactoryBuilder().setNameFormat("mqtt-to-mongodb-retry-%d")
                                .setUncaughtExceptionHandler(new UncaughtExceptionLogger())
                                .build()));
        // The backoff is bounded by the initial and the final max resend delay from the options.
        final Provider<ExponentialBackoff> backoffProvider = DoubleCheck.provider(
                () -> new ExponentialBackoff(options.getInitialMaxResendDelay(), options.getFinalMaxResendDelay()));
        // The factory receives providers rather than instances, so each object is created only
        // when the factory first asks for it.
        final MongoInsertConsumerFactory consumerFactory = MongoInsertConsumerFactory.create(outgoingMetricsProvider,
                optionsProvider,
                rateLimiterProvider,
                retryExecutorProvider,
                backoffProvider);
        final RouteMetricsFactory routeMetricsFactory = RouteMetricsFactory.of(registryProvider, totalMetricsProvider);
        // The three requireNonNull checks inside this lambda run only when the manager is first
        // requested. A missing consumer service, consumer options factory or health service
        // therefore fails in build(), not in Builder.build().
        routeManagerProvider = DoubleCheck.provider(() -> new MqttToMongoDbRouteManager(retryExecutorProvider.get(),
                Objects.requireNonNull(builder.consumerService),
                Objects.requireNonNull(builder.consumerOptionsFactory),
                consumerFactory,
                routeMetricsFactory,
                outgoingMetricsProvider.get(),
                totalMetricsProvider.get(),
                Objects.requireNonNull(builder.healthService)));
    }

    public static @NotNull Builder builder() {
        return new Builder();
    }

    public @NotNull MqttToMongoDbRouteManager build() {
        return routeManagerProvider.get();
    }

    /**
     * Collects the inputs. The overload is chosen by the argument's type, and a second call with
     * the same type replaces the earlier value.
     */
    public static final class Builder {

        private @Nullable LogRateLimitSettings logRateLimitSettings;
        private @Nullable MqttToMongoDbOptions options;
        private @Nullable ConsumerService consumerService;
        private @Nullable ConsumerOptionsFactory consumerOptionsFactory;
        private @Nullable MetricRegistry metricRegistry;
        private @Nullable PlatformHealthService healthService;

        private Builder() {
        }

        public @NotNull Builder with(final @NotNull LogRateLimitSettings logRateLimitSettings) {
            this.logRateLimitSettings = logRateLimitSettings;
            return this;
        }

        public @NotNull Builder with(final @NotNull MqttToMongoDbOptions options) {
            this.options = options;
            return this;
        }

        public @NotNull Builder with(final @NotNull ConsumerService consumerService) {
            this.consumerService = consumerService;
            return this;
        }

        public @NotNull Builder with(final @NotNull ConsumerOptionsFactory consumerOptionsFactory) {
            this.consumerOptionsFactory = consumerOptionsFactory;
            return this;
        }

        public @NotNull Builder with(final @NotNull MetricRegistry metricRegistry) {
            this.metricRegistry = metricRegistry;
            return this;
        }

        public @NotNull Builder with(final @NotNull PlatformHealthService healthService) {
            this.healthService = healthService;
            return this;
        }

        /**
         * Creating the ComponentBuilder runs the constructor's eager null checks, but nothing is
         * wired into a manager until build() is called.
         */
        public @NotNull ComponentBuilder build() {
            return new ComponentBuilder(this);
        }
    }
}
