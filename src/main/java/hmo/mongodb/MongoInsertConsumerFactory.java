package hmo.mongodb;

import com.hivemq.commons.rate.limiter.RateLimiter;

import app.route.MqttToMongoDbOptions;
import app.route.MqttToMongoDbRoute;
import hivemq.mongodb.metrics.RouteMetrics;
import hivemq.mongodb.util.ExponentialBackoff;
import hmo.metrics.OutgoingMetrics;

import dagger.internal.DaggerGenerated;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.concurrent.ScheduledExecutorService;

import org.jetbrains.annotations.Nullable;

/**
 * Builds MongoInsertConsumer instances for a route. It combines the per-route arguments from the
 * caller, the route and its RouteMetrics, with shared dependencies held as Dagger providers. get
 * resolves each provider at call time and hands everything to newInstance, which calls the
 * consumer's assisted-inject constructor. create builds the factory itself from the same five
 * providers. The metrics may be null, in which case the consumer skips outgoing message metrics.
 */
@ScopeMetadata
@QualifierMetadata("com.hivemq.extensions.mongodb.ioc.MqttToMongodbRetryExecutor")
@DaggerGenerated
@SuppressWarnings({
		"unchecked",
		"rawtypes"
})
public final class MongoInsertConsumerFactory {
	// Holds the dependencies not supplied per route; the retry executor is the one bound under the
	// qualifier named in the class metadata.
	private final Provider<OutgoingMetrics> metricsProvider;
	private final Provider<MqttToMongoDbOptions> settingsProvider;
	private final Provider<RateLimiter> rateLimiterProvider;
	private final Provider<ScheduledExecutorService> retryExecutorProvider;
	private final Provider<ExponentialBackoff> backoffPolicyProvider;

	public MongoInsertConsumerFactory(
			Provider<OutgoingMetrics> metricsProvider, Provider<MqttToMongoDbOptions> settingsProvider,
			Provider<RateLimiter> rateLimiterProvider, Provider<ScheduledExecutorService> retryExecutorProvider,
			Provider<ExponentialBackoff> backoffPolicyProvider) {
		this.metricsProvider = metricsProvider;
		this.settingsProvider = settingsProvider;
		this.rateLimiterProvider = rateLimiterProvider;
		this.retryExecutorProvider = retryExecutorProvider;
		this.backoffPolicyProvider = backoffPolicyProvider;
	}

	// Each call asks every provider again, so whether two consumers share a rate limiter, executor
	// or backoff policy depends on how those providers are bound.
	public MongoInsertConsumer get(MqttToMongoDbRoute route, RouteMetrics statistics) {
		return newInstance(
				route,
				statistics,
				metricsProvider.get(),
				settingsProvider.get(),
				rateLimiterProvider.get(),
				retryExecutorProvider.get(),
				backoffPolicyProvider.get());
	}

	public static MongoInsertConsumerFactory create(
			Provider<OutgoingMetrics> metricsProvider, Provider<MqttToMongoDbOptions> settingsProvider,
			Provider<RateLimiter> rateLimiterProvider, Provider<ScheduledExecutorService> retryExecutorProvider,
			Provider<ExponentialBackoff> backoffPolicyProvider) {
		return new MongoInsertConsumerFactory(
				metricsProvider,
				settingsProvider,
				rateLimiterProvider,
				retryExecutorProvider,
				backoffPolicyProvider);
	}

	// Passes a possibly null metrics instance straight to the consumer, which checks it before
	// recording.
	public static MongoInsertConsumer newInstance(
			MqttToMongoDbRoute route, RouteMetrics statistics, @Nullable OutgoingMetrics metrics,
			MqttToMongoDbOptions options, RateLimiter rateLimiter, ScheduledExecutorService retryExecutor,
			ExponentialBackoff backoffPolicy) {
		return new MongoInsertConsumer(
				route,
				statistics,
				metrics,
				options,
				rateLimiter,
				retryExecutor,
				backoffPolicy);
	}
}
