/*
 * Stand-in for the broker's platform API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.platform.sdk.api.services.health;

import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public interface PlatformHealthService {

    /**
     * Registers a callback that the broker asks for the extension's health components by name.
     */
    void registerHealthCallback(@NotNull Supplier<Map<String, HealthComponent>> callback);
}
