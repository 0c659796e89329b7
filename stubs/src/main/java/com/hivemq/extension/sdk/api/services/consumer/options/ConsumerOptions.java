/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.services.consumer.options;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The topic filters whose matching PUBLISH messages a consumer gets.
 */
public final class ConsumerOptions {

    private final @NotNull List<String> topicFilters;

    public ConsumerOptions(final @NotNull List<String> topicFilters) {
        this.topicFilters = List.copyOf(topicFilters);
    }

    public @NotNull List<String> getTopicFilters() {
        return topicFilters;
    }
}
