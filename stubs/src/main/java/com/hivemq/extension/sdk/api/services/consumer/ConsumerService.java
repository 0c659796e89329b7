/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Lets an extension consume the PUBLISH messages that match topic filters.
 */
public interface ConsumerService {

    /**
     * Registers a consumer under the given id. The broker hands every matching PUBLISH to a
     * consumer from the supplier.
     */
    void registerConsumer(
            @NotNull String id,
            @NotNull ConsumerOptions options,
            @NotNull Supplier<MessageConsumer> consumerSupplier);

    /**
     * Removes the consumer with the given id; the future completes once it gets no more messages.
     */
    @NotNull CompletableFuture<Void> removeConsumer(@NotNull String id);
}
