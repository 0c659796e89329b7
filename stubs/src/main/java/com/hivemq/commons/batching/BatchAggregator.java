/*
 * Stand-in for the broker maker's commons library (not served by any registry), written from
 * the calls of this extension: only the members that it calls.
 */
package com.hivemq.commons.batching;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects elements in a bounded queue and hands them to a consumer in batches, on a thread of its
 * own: a batch is handed on as soon as it holds the threshold of elements, or once the threshold
 * duration has passed since its first element.
 */
public final class BatchAggregator<T> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(BatchAggregator.class);
    private static final long IDLE_POLL_MILLIS = 100;

    private final @NotNull String name;
    private final @NotNull Consumer<List<T>> consumer;
    private final @NotNull BlockingQueue<T> queue;
    private final int thresholdElements;
    private final @NotNull Duration thresholdDuration;
    private final @NotNull Thread thread;
    private volatile boolean stopped;

    private BatchAggregator(final @NotNull Builder<T> builder) {
        this.name = builder.name;
        this.consumer = Objects.requireNonNull(builder.consumer);
        this.queue = new ArrayBlockingQueue<>(builder.queueCapacity);
        this.thresholdElements = builder.thresholdElements;
        this.thresholdDuration = builder.thresholdDuration;
        this.thread = new Thread(this::run, builder.threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public static <T> @NotNull Builder<T> builder(final @NotNull Class<T> elementClass) {
        return new Builder<>();
    }

    /**
     * @return false when the queue is full and the element was not taken.
     */
    public boolean add(final @NotNull T element) {
        return queue.offer(element);
    }

    /**
     * Hands on what is still queued, then ends the thread.
     */
    public void stop() {
        stopped = true;
        try {
            thread.join();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        while (!stopped || !queue.isEmpty()) {
            final List<T> batch = new ArrayList<>();
            try {
                final T first = queue.poll(IDLE_POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (first == null) {
                    continue;
                }
                batch.add(first);
                final long deadline = System.nanoTime() + thresholdDuration.toNanos();
                long left;
                while (batch.size() < thresholdElements && !stopped && (left = deadline - System.nanoTime()) > 0) {
                    final T next = queue.poll(left, TimeUnit.NANOSECONDS);
                    if (next != null) {
                        batch.add(next);
                    }
                }
                queue.drainTo(batch, thresholdElements - batch.size());
            } catch (final InterruptedException e) {
                stopped = true;
            }
            if (!batch.isEmpty()) {
                try {
                    consumer.accept(batch);
                } catch (final Throwable t) {
                    log.warn("{}: A batch of {} element(s) could not be handed on", name, batch.size(), t);
                }
            }
        }
    }

    public static final class Builder<T> {

        private @NotNull String name = "";
        private @Nullable Consumer<List<T>> consumer;
        private int queueCapacity = 1;
        private int thresholdElements = 1;
        private @NotNull Duration thresholdDuration = Duration.ZERO;
        private @NotNull String threadName = "batch-aggregator";

        public @NotNull Builder<T> name(final @NotNull String name) {
            this.name = name;
            return this;
        }

        public @NotNull Builder<T> consumer(final @NotNull Consumer<List<T>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public @NotNull Builder<T> queueCapacity(final int queueCapacity) {
            this.queueCapacity = queueCapacity;
            return this;
        }

        public @NotNull Builder<T> thresholdElements(final int thresholdElements) {
            this.thresholdElements = thresholdElements;
            return this;
        }

        public @NotNull Builder<T> thresholdDuration(final @NotNull Duration thresholdDuration) {
            this.thresholdDuration = thresholdDuration;
            return this;
        }

        public @NotNull Builder<T> threadName(final @NotNull String threadName) {
            this.threadName = threadName;
            return this;
        }

        public @NotNull BatchAggregator<T> build() {
            return new BatchAggregator<>(this);
        }
    }
}
