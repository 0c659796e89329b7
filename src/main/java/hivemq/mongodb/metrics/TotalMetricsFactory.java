/*
 * Supplies TotalMetrics by building a new instance from the provided registry on each get call.
 * Sharing one instance depends on the singleton scope recorded in its annotation, not on this
 * class.
 */
package hivemq.mongodb.metrics;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TotalMetricsFactory implements Factory<TotalMetrics> {
  private final Provider<MetricRegistry> registryProvider;

  public TotalMetricsFactory(Provider<MetricRegistry> registryProvider) {
    this.registryProvider = registryProvider;
  }

  @Override
  public TotalMetrics get() {
    // Nothing is cached here, so a second get would register the total gauge name again.
    return newInstance(registryProvider.get());
  }

  public static TotalMetricsFactory of(Provider<MetricRegistry> registryProvider) {
    return new TotalMetricsFactory(registryProvider);
  }

  public static TotalMetrics newInstance(MetricRegistry registry) {
    return new TotalMetrics(registry);
  }
}
