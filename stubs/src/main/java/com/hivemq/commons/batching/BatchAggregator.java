/*
 * Stand-in for the broker maker's commons library (not served by any registry), written from
 * the calls of this extension: only the members that it calls.
 */
package com.hivemq.commons.batching;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects elements in a bounded queue and hands them to a consumer in batches, on a thread of its
 * own: a batch is handed on as soon as the threshold of elements is queued, or once the threshold
 * duration has passed since the batch's first element. The queue holds every element that is not
 * handed on yet.
 */
public final class BatchAggregator<T> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(BatchAggregator.class);

    private final @NotNull String name;
    private final @NotNull Consumer<List<T>> consumer;
    /**
     * Elements not yet handed on, the batch being collected included; guarded by itself.
     */
    private final @NotNull Deque<T> queue = new ArrayDeque<>();
    private final int queueCapacity;
    private final int thresholdElements;
    private final long thresholdNanos;
    private final @NotNull Thread thread;
    private long batchStart;
    private boolean stopped;

    private BatchAggregator(final @NotNull Builder<T> builder) {
        this.name = builder.name;
        this.consumer = Objects.requireNonNull(builder.consumer);
        this.queueCapacity = builder.queueCapacity;
        this.thresholdElements = builder.thresholdElements;
        this.thresholdNanos = builder.thresholdDuration.toNanos();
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
        synchronized (queue) {
            if (queue.size() >= queueCapacity) {
                return false;
            }
            if (queue.isEmpty()) {
                batchStart = System.nanoTime();
            }
            queue.add(element);
            queue.notifyAll();
            return true;
        }
    }

    /**
     * Hands on what is still queued, then ends the thread.
     */
    public void stop() {
        synchronized (queue) {
            stopped = true;
            queue.notifyAll();
        }
        try {
            thread.join();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        while (true) {
            final List<T> batch = new ArrayList<>();
            synchronized (queue) {
                while (true) {
                    final long left = batchStart + thresholdNanos - System.nanoTime();
                    if (queue.isEmpty() && stopped) {
                        return;
                    }
                    if (!queue.isEmpty() && (stopped || queue.size() >= thresholdElements || left <= 0)) {
                        break;
                    }
                    try {
                        if (queue.isEmpty()) {
                            queue.wait();
                        } else {
                            TimeUnit.NANOSECONDS.timedWait(queue, left);
                        }
                    } catch (final InterruptedException e) {
                        stopped = true;
                    }
                }
                while (batch.size() < thresholdElements && !queue.isEmpty()) {
                    batch.add(queue.poll());
                }
                batchStart = System.nanoTime();
            }
            try {
                consumer.accept(batch);
            } catch (final Throwable t) {
                log.warn("{}: A batch of {} element(s) could not be handed on", name, batch.size(), t);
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
