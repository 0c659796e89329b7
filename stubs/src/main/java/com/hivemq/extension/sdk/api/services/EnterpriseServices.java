/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.services;

import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;

import standin.StandInConsumerService;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out the broker stand-in's single consumer service.
 */
public final class EnterpriseServices {

    private static final @NotNull ConsumerService consumerService = new StandInConsumerService();

    private EnterpriseServices() {
    }

    public static @NotNull ConsumerService consumerService() {
        return consumerService;
    }
}
