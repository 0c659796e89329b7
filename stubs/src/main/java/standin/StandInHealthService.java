/*
 * Stand-in for the broker's health service: it keeps the registered callbacks so that the broker
 * stand-in can print what they report.
 */
package standin;

import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class StandInHealthService implements PlatformHealthService {

    private final @NotNull List<Supplier<Map<String, HealthComponent>>> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void registerHealthCallback(final @NotNull Supplier<Map<String, HealthComponent>> callback) {
        callbacks.add(callback);
    }

    /**
     * @return what all registered callbacks report now, by component name.
     */
    public @NotNull Map<String, HealthComponent> report() {
        final Map<String, HealthComponent> report = new LinkedHashMap<>();
        callbacks.forEach(callback -> report.putAll(callback.get()));
        return report;
    }
}
