/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.services;

import com.codahale.metrics.MetricRegistry;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out the broker stand-in's single metric registry.
 */
public final class Services {

    private static final @NotNull MetricRegistry metricRegistry = new MetricRegistry();

    private Services() {
    }

    public static @NotNull MetricRegistry metricRegistry() {
        return metricRegistry;
    }
}
