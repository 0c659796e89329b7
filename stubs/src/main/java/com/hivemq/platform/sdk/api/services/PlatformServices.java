/*
 * Stand-in for the broker's platform API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.platform.sdk.api.services;

import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseService;

import standin.StandInHealthService;
import standin.StandInLicenseService;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out the broker stand-in's single licence and health services.
 */
public final class PlatformServices {

    private static final @NotNull PlatformLicenseService licenseService = new StandInLicenseService();
    private static final @NotNull PlatformHealthService healthService = new StandInHealthService();

    private PlatformServices() {
    }

    public static @NotNull PlatformLicenseService platformLicenseService() {
        return licenseService;
    }

    public static @NotNull PlatformHealthService platformHealthService() {
        return healthService;
    }
}
