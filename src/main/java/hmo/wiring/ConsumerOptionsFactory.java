package hmo.wiring;

import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the consumer options with which a route's consumer is registered.
 */
public class ConsumerOptionsFactory {

    public @NotNull ConsumerOptions create(final @NotNull String @NotNull ... topicFilters) {
        return new ConsumerOptions(List.of(topicFilters));
    }
}
