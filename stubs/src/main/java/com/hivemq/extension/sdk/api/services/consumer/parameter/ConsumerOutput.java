/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.async.Async;

import org.jetbrains.annotations.NotNull;

public interface ConsumerOutput {

    /**
     * Makes the consumption asynchronous: the message is done once {@link Async#resume()} is called.
     */
    @NotNull Async<ConsumerOutput> async();

    /**
     * Gives the message back to the broker unconsumed.
     */
    void cancelConsumption();
}
