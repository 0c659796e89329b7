/*
 * Stand-in for the broker's platform API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.platform.sdk.api.services.builders;

import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;
import com.hivemq.platform.sdk.api.services.health.api.HealthStatus;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PlatformBuilders {

    private PlatformBuilders() {
    }

    public static @NotNull HealthComponentBuilder healthComponent() {
        return new HealthComponentBuilder();
    }

    public static final class HealthComponentBuilder {

        private @NotNull HealthStatus status = HealthStatus.UP;
        private final @NotNull Map<String, Object> details = new LinkedHashMap<>();

        public @NotNull HealthComponentBuilder status(final @NotNull HealthStatus status) {
            this.status = status;
            return this;
        }

        public @NotNull HealthComponentBuilder detail(final @NotNull String name, final @NotNull Object value) {
            details.put(name, value);
            return this;
        }

        public @NotNull HealthComponent build() {
            return new HealthComponent(status, details);
        }
    }
}
