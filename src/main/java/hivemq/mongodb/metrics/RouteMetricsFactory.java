/*
 * Creates a RouteMetrics for a route id supplied by the caller. It takes the registry and the
 * shared TotalMetrics from providers on each create call.
 */
package hivemq.mongodb.metrics;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RouteMetricsFactory {
  private final Provider<MetricRegistry> registryProvider;

  private final Provider<TotalMetrics> totalMetricsProvider;

  public RouteMetricsFactory(Provider<MetricRegistry> registryProvider,
      Provider<TotalMetrics> totalMetricsProvider) {
    this.registryProvider = registryProvider;
    this.totalMetricsProvider = totalMetricsProvider;
  }

  // Every call builds a new instance, so two calls with one id register the same gauge name twice,
  // and the registry rejects the second.
  public RouteMetrics create(String id) {
    return newInstance(id, registryProvider.get(), totalMetricsProvider.get());
  }

  public static RouteMetricsFactory of(Provider<MetricRegistry> registryProvider,
      Provider<TotalMetrics> totalMetricsProvider) {
    return new RouteMetricsFactory(registryProvider, totalMetricsProvider);
  }

  public static RouteMetrics newInstance(String id, MetricRegistry registry,
      TotalMetrics totalMetrics) {
    return new RouteMetrics(id, registry, totalMetrics);
  }
}
