/*
 * Stand-in for the broker's consumer service: it keeps the registered consumers with their options
 * so that the broker stand-in can deliver PUBLISH messages to them.
 */
package standin;

import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class StandInConsumerService implements ConsumerService {

    /**
     * A consumer as registered: its options and the supplier of its instances.
     */
    public record Registration(@NotNull ConsumerOptions options, @NotNull Supplier<MessageConsumer> consumer) {
    }

    private final @NotNull Map<String, Registration> registrations = new ConcurrentHashMap<>();

    @Override
    public void registerConsumer(
            final @NotNull String id,
            final @NotNull ConsumerOptions options,
            final @NotNull Supplier<MessageConsumer> consumerSupplier) {
        registrations.put(id, new Registration(options, consumerSupplier));
    }

    @Override
    public @NotNull CompletableFuture<Void> removeConsumer(final @NotNull String id) {
        registrations.remove(id);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * @return the registered consumers by id.
     */
    public @NotNull Map<String, Registration> registrations() {
        return Map.copyOf(registrations);
    }
}
