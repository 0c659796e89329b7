/*
 * Stand-in for the broker's platform API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.platform.sdk.api.services.health.api;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A status with named details, as a health callback reports it.
 */
public final class HealthComponent {

    private final @NotNull HealthStatus status;
    private final @NotNull Map<String, Object> details;

    public HealthComponent(final @NotNull HealthStatus status, final @NotNull Map<String, Object> details) {
        this.status = status;
        this.details = Map.copyOf(details);
    }

    public @NotNull HealthStatus getStatus() {
        return status;
    }

    public @NotNull Map<String, Object> getDetails() {
        return details;
    }

    @Override
    public @NotNull String toString() {
        return "status=" + status + ", details=" + details;
    }
}
