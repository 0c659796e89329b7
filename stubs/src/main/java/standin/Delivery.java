/*
 * Part of the broker stand-in: one PUBLISH handed to one consumer, and what became of it.
 */
package standin;

import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public final class Delivery implements ConsumerInput, ConsumerOutput, Async<ConsumerOutput> {

    public static final @NotNull String ACKNOWLEDGED = "acknowledged";
    public static final @NotNull String CANCELLED = "cancelled";

    private final @NotNull PublishPacket publish;
    private final @NotNull CompletableFuture<String> outcome = new CompletableFuture<>();
    private volatile boolean async;

    private Delivery(final @NotNull PublishPacket publish) {
        this.publish = publish;
    }

    /**
     * Hands the PUBLISH to the consumer. The outcome completes with ACKNOWLEDGED once the consumer
     * is done with it, or with CANCELLED when it gives the message back.
     */
    public static @NotNull CompletableFuture<String> deliver(
            final @NotNull PublishPacket publish, final @NotNull MessageConsumer consumer) {
        final Delivery delivery = new Delivery(publish);
        consumer.consume(delivery, delivery);
        if (!delivery.async) {
            delivery.outcome.complete(ACKNOWLEDGED);
        }
        return delivery.outcome;
    }

    @Override
    public @NotNull PublishPacket getPublish() {
        return publish;
    }

    @Override
    public @NotNull Async<ConsumerOutput> async() {
        async = true;
        return this;
    }

    @Override
    public void resume() {
        outcome.complete(ACKNOWLEDGED);
    }

    @Override
    public void cancelConsumption() {
        outcome.complete(CANCELLED);
    }
}
