/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

import org.jetbrains.annotations.NotNull;

public interface MessageConsumer {

    /**
     * Consumes one PUBLISH. The message counts as done when this returns, unless the output was
     * made asynchronous or the consumption was cancelled.
     */
    void consume(@NotNull ConsumerInput consumerInput, @NotNull ConsumerOutput consumerOutput);
}
