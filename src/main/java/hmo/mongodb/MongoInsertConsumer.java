/*
 * Receives MQTT messages for one route, renders each into a MongoDB document and inserts the
 * documents in batches. consume parses each message and queues it in a batch aggregator. The
 * aggregator hands batches to insertBatch, which runs an unordered insertMany and settles every
 * message from the subscriber callbacks. Connection, timeout and pool-cleared errors go to
 * retryBatch, which drops QoS 0 messages and reschedules the rest with backoff. The volatile
 * stopped flag, set by stop, makes later consume calls and retries cancel instead of queueing.
 */
package hmo.mongodb;

import com.codahale.metrics.Timer;
import com.hivemq.commons.batching.BatchAggregator;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoConnectionPoolClearedException;
import com.mongodb.MongoSocketException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.result.InsertManyResult;
import com.mongodb.reactivestreams.client.MongoClient;
import com.mongodb.reactivestreams.client.MongoCollection;

import app.route.MqttToMongoDbOptions;
import app.route.MqttToMongoDbRoute;
import hivemq.mongodb.metrics.RouteMetrics;
import hivemq.mongodb.util.ExponentialBackoff;
import hmo.metrics.OutgoingMetrics;

import dagger.assisted.Assisted;
import dagger.assisted.AssistedInject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes MQTT messages and inserts them in batches as documents into MongoDB.
 */
public class MongoInsertConsumer implements MessageConsumer {

    private static final @NotNull Logger log = LoggerFactory.getLogger(MongoInsertConsumer.class);

    private final @NotNull String routeName;
    private final @NotNull MongoClient mongoClient;
    private final @NotNull MongoCollection<Document> collection;

    private final @Nullable OutgoingMetrics metrics;
    private final @NotNull MqttToMongoDbRoute route;
    private final @NotNull ScheduledExecutorService retryExecutor;
    private final @NotNull ExponentialBackoff backoffPolicy;
    private final @NotNull MessageTemplateRenderer messageRenderer;
    private final @NotNull RouteMetrics statistics;
    private final @NotNull RateLimiter rateLimiter;
    private final @NotNull BatchAggregator<PendingMessage> batchAggregator;
    /**
     * Unordered insertMany lets the server keep inserting the remaining documents after one fails,
     * which is why onError can count partial successes from the reported write errors.
     */
    private final @NotNull InsertManyOptions insertOptions = new InsertManyOptions().ordered(false);

    /**
     * Written by stop and read by consume and retryBatch on other threads, hence volatile.
     */
    private volatile boolean stopped;

    @AssistedInject
    public MongoInsertConsumer(
            @Assisted final @NotNull MqttToMongoDbRoute route,
            @Assisted final @NotNull RouteMetrics statistics,
            final @Nullable OutgoingMetrics metrics,
            final @NotNull MqttToMongoDbOptions options,
            final @NotNull RateLimiter rateLimiter,
            final @NotNull ScheduledExecutorService retryExecutor,
            final @NotNull ExponentialBackoff backoffPolicy) {
        this.routeName = route.getId();
        this.route = route;
        // Each consumer creates its own client, and stop closes it.
        this.mongoClient = MongoClientFactory.create(route, options);
        this.collection = mongoClient
                .getDatabase(route.getDatabase())
                .getCollection(route.getCollection());
        this.metrics = metrics;
        this.messageRenderer = new MessageTemplateRenderer();
        this.statistics = statistics;
        this.rateLimiter = rateLimiter;
        // Every batch the aggregator emits starts at attempt 0. add returns false when a message
        // is not accepted, and consume treats that as a full queue.
        this.batchAggregator =
                BatchAggregator.builder(PendingMessage.class)
                        .name("HiveMQ Enterprise Extension for MongoDB")
                        .consumer(l -> insertBatch(l, 0))
                        .queueCapacity(options.getInsertQueueCapacity())
                        .thresholdElements(options.getInsertThresholdElements())
                        .thresholdDuration(options.getInsertThresholdDuration())
                        .threadName("insert-batch-aggregator-" + route.getId())
                        .build();
        this.retryExecutor = retryExecutor;
        this.backoffPolicy = backoffPolicy;
    }

    @Override
    public void consume(
            final @NotNull ConsumerInput consumerInput, final @NotNull ConsumerOutput consumerOutput) {
        // Once stopped, incoming messages are cancelled instead of queued.
        if (stopped) {
            log.trace(
                    "{}: Message consumption cancelled as <mqtt-to-mongodb-route> '{}' was already stopped.",
                    "HiveMQ Enterprise Extension for MongoDB",
                    routeName);
            consumerOutput.cancelConsumption();
            return;
        }

        statistics.onConsumerIncoming();
        // Switching to async output keeps the message pending until resume is called. Every path
        // below ends in resume, either directly through handleFailure or once the batch insert
        // settles.
        final var async = consumerOutput.async();
        try {
            final String renderedMessage =
                    messageRenderer.render(consumerInput.getPublish(), route.getDocumentTemplate());
            final Document parsedDocument;
            try {
                // Parse errors are caught separately so the warning can show the rendered text; a
                // template that yields invalid JSON after substitution drops the message.
                parsedDocument = Document.parse(renderedMessage);
            } catch (final Throwable t) {
                handleFailure(
                        async,
                        "convert_message",
                        () -> log.warn(
                                "{}: Message with mqtt topic '{}' dropped for <mqtt-to-mongodb-route> '{}' because the resulting string '{}' cannot be converted into a MongoDB document. Reason: {}",
                                "HiveMQ Enterprise Extension for MongoDB",
                                consumerInput.getPublish().getTopic(),
                                route.getId(),
                                renderedMessage.trim(),
                                t.getMessage(),
                                t));
                return;
            }

            // Outgoing metrics are recorded before queueing, so a message later refused by a full
            // queue or lost in a failed insert is still counted.
            if (metrics != null) {
                metrics.recordMessage(renderedMessage);
            }

            if (!batchAggregator.add(
                    new PendingMessage(
                            consumerOutput,
                            async,
                            parsedDocument,
                            consumerInput.getPublish().getQos()))) {
                handleFailure(
                        async,
                        "queue_full",
                        () -> log.warn(
                                "{}: Message with mqtt topic '{}' dropped for <mqtt-to-mongodb-route> '{}'. Reason: {}",
                                "HiveMQ Enterprise Extension for MongoDB",
                                consumerInput.getPublish().getTopic(),
                                route.getId(),
                                "Processing queue is full"));
            }
        } catch (final Throwable t) {
            // Any other error, for example from rendering, also drops the message; its message
            // text becomes the rate-limit key, so different errors are throttled separately.
            handleFailure(
                    async,
                    t.getMessage(),
                    () -> log.warn(
                            "{}: Message with mqtt topic '{}' dropped for <mqtt-to-mongodb-route> '{}'. Reason: {}",
                            "HiveMQ Enterprise Extension for MongoDB",
                            consumerInput.getPublish().getTopic(),
                            route.getId(),
                            t.getMessage(),
                            t));
        }
    }

    public @NotNull String getRouteName() {
        return route.getId();
    }

    /**
     * Stops this consumer and closes the client assigned to it.
     */
    public void stop() {
        // The one-second pause lies between setting the flag and stopping the aggregator, and the
        // half-second pause lies between that and closing the client. An interrupt ends a pause
        // early and restores the thread's interrupt flag.
        stopped = true;
        try {
            TimeUnit.MILLISECONDS.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        batchAggregator.stop();
        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // A failure to close the client is logged rather than thrown.
            mongoClient.close();
        } catch (final Throwable t) {
            log.warn("{}: Stop consumer id {} failed", "HiveMQ Enterprise Extension for MongoDB", routeName, t);
        }
    }

    /**
     * Counts one failed message, logs through the rate limiter under the given key, and resumes
     * the message so its consumption ends.
     */
    private void handleFailure(
            final @NotNull Async<?> asyncOutput, final @NotNull String rateKey, final @NotNull Runnable logger) {
        statistics.onFailure(1L);
        executeLogged(rateKey, logger);
        asyncOutput.resume();
    }

    private void insertBatch(final @NotNull List<PendingMessage> batch, final int attempt) {
        // Both timers start for each attempt and stop in whichever of onNext or onError is called,
        // so a retried batch is timed again for its new attempt.
        final Timer.Context totalTimerContext = this.statistics.getTotalLatency().time();
        final Timer.Context latencyTimerContext = this.statistics.getLatency().time();
        final List<Document> bulk = new ArrayList<>(batch.size());
        for (final PendingMessage pendingMessage : batch) {
            bulk.add(pendingMessage.document);
        }
        final Subscriber<InsertManyResult> subscriber = new Subscriber<>() {
            @Override
            public void onSubscribe(Subscription subscription) {
                // insertMany publishes a single result, so one request is enough; onComplete needs
                // no action because everything is settled in onNext or onError.
                subscription.request(1);
            }

            @Override
            public void onNext(final InsertManyResult insertManyResult) {
                onInsertSuccess(insertManyResult);
            }

            private void onInsertSuccess(@NotNull InsertManyResult insertManyResult) {
                totalTimerContext.stop();
                latencyTimerContext.stop();
                statistics.onSuccess(batch.size());
                statistics.recordBatchSize(batch.size());
                for (PendingMessage m : batch) {
                    m.async.resume();
                }
            }

            @Override
            public void onError(@NotNull Throwable t) {
                totalTimerContext.stop();
                latencyTimerContext.stop();
                statistics.recordBatchSize(batch.size());
                final List<BulkWriteError> errors =
                        t instanceof MongoBulkWriteException ? ((MongoBulkWriteException) t).getWriteErrors() : List.of();
                // Only connection, timeout and pool-cleared errors are retried, and the whole
                // batch is handed to retryBatch.
                if ((t instanceof MongoSocketException) || (t instanceof MongoTimeoutException) ||
                        (t instanceof MongoConnectionPoolClearedException)
                ) {
                    retryBatch(batch, t, attempt);
                } else if (errors.isEmpty()) {
                    statistics.onFailure(batch.size());
                    executeLogged(
                            "insert_many",
                            () -> log.warn(
                                    "{}: {} Message(s) dropped for <mqtt-to-mongodb-route> '{}'. Reason: {}",
                                    "HiveMQ Enterprise Extension for MongoDB",
                                    batch.size(),
                                    route.getId(),
                                    t.getMessage(),
                                    t));
                    resumeAll(batch);
                } else {
                    // With per-document errors the rest were inserted, since insertion is
                    // unordered. For a batch of 10 with 3 write errors, 3 failures and 7 successes
                    // are counted, and all 10 messages are resumed. Each error is logged with its
                    // error code as the rate-limit key.
                    statistics.onFailure(errors.size());
                    final int successCount = batch.size() - errors.size();
                    if (successCount > 0) {
                        statistics.onSuccess(successCount);
                    }
                    for (final BulkWriteError bulkWriteError : errors) {
                        executeLogged(
                                String.valueOf(bulkWriteError.getCode()),
                                () -> log.warn(
                                        "{}: Message dropped for <mqtt-to-mongodb-route> '{}'. Reason: {}",
                                        "HiveMQ Enterprise Extension for MongoDB",
                                        route.getId(),
                                        bulkWriteError));
                    }
                    resumeAll(batch);
                }
            }

            @Override
            public void onComplete() {
            }
        };
        // Nothing is sent until subscribe is called, because the publisher returned by insertMany
        // is lazy.
        collection.insertMany(bulk, this.insertOptions).subscribe(subscriber);
    }

    /**
     * Splits a failed batch by QoS: QoS 0 messages are counted as failed and resumed after this
     * first failure, and the rest are retried as a new, smaller batch. The delay comes from
     * backoffPolicy.nextDelay(attempt), and the next insertBatch runs with attempt + 1, so the
     * first retry uses the delay for attempt 0.
     */
    private void retryBatch(
            final @NotNull List<PendingMessage> batch,
            final @NotNull Throwable error,
            final int attempt) {
        final List<PendingMessage> noRetry = new ArrayList<>();
        final List<PendingMessage> retry = new ArrayList<>();
        for (final PendingMessage message : batch) {
            if (message.qos == Qos.AT_MOST_ONCE) {
                noRetry.add(message);
            } else {
                retry.add(message);
            }
        }

        if (!noRetry.isEmpty()) {
            statistics.onFailure(noRetry.size());
            executeLogged(
                    error.getMessage(),
                    () -> log.warn(
                            "{}: {} QoS=0 message(s) dropped for <mqtt-to-mongodb-route> '{}' after the first unsuccessful forwarding attempt. Reason: {}.",
                            "HiveMQ Enterprise Extension for MongoDB",
                            noRetry.size(),
                            routeName,
                            error.getMessage(),
                            error));
            resumeAll(noRetry);
        }

        if (!retry.isEmpty()) {
            // While stopping, messages due for retry are cancelled instead of rescheduled.
            if (stopped) { // Don't schedule any new retries when route is currently stopping
                log.trace(
                        "{}: Message resending cancelled as <mqtt-to-mongodb-route> '{}' was already stopped.",
                        "HiveMQ Enterprise Extension for MongoDB",
                        routeName);
                cancelAll(retry);
                return;
            }

            // Counts the messages that will be sent again, not the number of retry attempts.
            statistics.onRetry(retry.size());

            executeLogged(
                    error.getMessage(),
                    () -> log.warn(
                            "{}: {} Message(s) for <mqtt-to-mongodb-route> '{}' scheduled for resend, Reason: {}.",
                            "HiveMQ Enterprise Extension for MongoDB",
                            retry.size(),
                            routeName,
                            error.getMessage(),
                            error));

            retryExecutor.schedule(
                    () -> insertBatch(retry, attempt + 1), backoffPolicy.nextDelay(attempt), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs the logger through the rate limiter under a key built from the route id and the reason,
     * so repeats of the same reason on a route are throttled. When throttling starts, the callback
     * logs how often the reason appeared and for how many seconds logging stops.
     */
    private void executeLogged(final String reason, final Runnable logger) {
        rateLimiter.execute(
                "process_" + route.getId() + "_" + reason,
                logger,
                (count, duration) -> log.warn(
                        "{}: Stop logging processing errors with the same reason for <mqtt-to-mongodb-route> '{}' for {}s, because it appeared at least {} times.",
                        "HiveMQ Enterprise Extension for MongoDB",
                        route.getId(),
                        duration.toSeconds(),
                        count));
    }

    /**
     * Cancels consumption for each message; used only when retries are dropped during stop.
     */
    private static void cancelAll(final @NotNull List<PendingMessage> messages) {
        for (final PendingMessage message : messages) {
            message.output.cancelConsumption();
        }
    }

    /**
     * Resumes consumption for each message, for both successful and dropped messages.
     */
    private static void resumeAll(final @NotNull List<PendingMessage> messages) {
        for (final PendingMessage message : messages) {
            message.async.resume();
        }
    }

    /**
     * Wrapped MQTT message as a MongoDB document ready for aggregation.
     */
    private static final class PendingMessage {

        /**
         * Each message keeps its ConsumerOutput for cancelling and its Async handle for resuming,
         * along with the parsed document and the QoS that decides whether it is retried.
         */
        private final @NotNull ConsumerOutput output;
        private final @NotNull Async<?> async;
        private final @NotNull Document document;
        private final @NotNull Qos qos;

        PendingMessage(
                final @NotNull ConsumerOutput output,
                final @NotNull Async<?> async,
                final @NotNull Document document,
                final @NotNull Qos qos) {
            this.output = output;
            this.async = async;
            this.document = document;
            this.qos = qos;
        }
    }
}
