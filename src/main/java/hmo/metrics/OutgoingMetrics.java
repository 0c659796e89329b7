/*
 * Counts outgoing messages three ways into counters taken from the given registry: one per
 * message, one per block of blockSize UTF-8 bytes, and raw UTF-8 bytes.
 */
package hmo.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Gathers metrics that are related to outgoing packets.
 *
 */
public class OutgoingMetrics {
    /**
     * The block size in bytes that normalized messages are measured in.
     */
    private final long blockSize;

    private final @NotNull Counter messages;
    private final @NotNull Counter normalizedMessages;
    private final @NotNull Counter bytes;

    public OutgoingMetrics(final @NotNull MetricRegistry registry, final long blockSize) {
        this.blockSize = blockSize;
        this.messages = registry.counter("com.hivemq.extensions.mongodb.messages.outgoing.total");
        this.normalizedMessages = registry.counter("com.hivemq.extensions.mongodb.normalized.messages.outgoing.total");
        this.bytes = registry.counter("com.hivemq.extensions.mongodb.bytes.write.total");
    }

    /**
     * Adds the given message to the metrics.
     *
     * @param content the content to count
     */
    public void recordMessage(final String content) {
        messages.inc();
        normalizedMessages.inc(blockCount(content.getBytes(StandardCharsets.UTF_8).length));
        bytes.inc(content.getBytes(StandardCharsets.UTF_8).length);
    }

    /**
     * Rounds up to whole blocks, and empty content still counts as one block; for example, 2500
     * bytes with a block size of 1024 gives ceil(2.44) = 3.
     */
    private long blockCount(final long bytes) {
        if (bytes == 0) {
            return 1;
        }
        return (int) Math.ceil((float) bytes / blockSize);
    }

}
