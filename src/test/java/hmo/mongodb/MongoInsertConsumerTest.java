/*
 * Runs the MongoDB insert consumer against a MongoDB server started once for the class on a free
 * port, delivering PUBLISH packets through Delivery.deliver and reading each outcome from the
 * returned future. Each test builds its consumer with the helper below, choosing the batch
 * thresholds, queue capacity and target port, and writes into a database of its own, so documents
 * from other tests are never seen. Outcomes are checked against the route's counters in a fresh
 * registry and, where documents are written, against collection c. After each test the consumer is
 * stopped and the retry executor shut down.
 */
package hmo.mongodb;

import app.route.DocumentTemplate;
import app.route.MqttToMongoDbOptions;
import app.route.MqttToMongoDbRoute;
import app.settings.MongoDbConnection;
import app.settings.OptionReader;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.commons.rate.limiter.RateLimiter;

import de.bwaldvogel.mongo.MongoServer;

import hivemq.mongodb.metrics.RouteMetrics;
import hivemq.mongodb.metrics.TotalMetrics;
import hivemq.mongodb.util.ExponentialBackoff;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Delivery;
import standin.MongoDbServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static testsupport.Fixtures.freePort;
import static testsupport.Fixtures.publish;

class MongoInsertConsumerTest {

    /**
     * The route in every test has the id r, so its counters sit under this prefix.
     */
    private static final String PREFIX = "com.hivemq.extensions.mongodb.mqtt-to-mongodb.r.";
    private static MongoServer server;
    private static int port;
    /**
     * Counts databases across all tests of the class so each consumer writes into a fresh db1, db2
     * and so on.
     */
    private static int databases;

    private final @NotNull MetricRegistry registry = new MetricRegistry();
    /**
     * JUnit creates a new instance for each test, so the registry and the retry executor start
     * empty every time.
     */
    private final @NotNull ScheduledThreadPoolExecutor retryExecutor = new ScheduledThreadPoolExecutor(1);
    private MongoInsertConsumer consumer;
    private String database;

    @BeforeAll
    static void startMongoDb() throws Exception {
        port = freePort();
        server = MongoDbServer.start("localhost", port, null, null);
    }

    @AfterAll
    static void stopMongoDb() {
        server.shutdownNow();
    }

    @AfterEach
    void stop() {
        // Tests that already stopped the consumer themselves get a second stop here.
        consumer.stop();
        retryExecutor.shutdownNow();
    }

    @Test
    void invalidDocumentAndFullQueue_dropAndAcknowledge_stopHandsOnTheQueue() throws Exception {
        // With a threshold of 100 elements, a long threshold duration and room for one queued
        // element, nothing is inserted before stop, which makes the queue limit observable.
        consumer(port, "{\"v\": ${mqtt-payload-utf8}}", 100, 60_000, 1);
        // The rendered text {"v": not a document} is no document, so the message is counted as
        // failed and acknowledged at once instead of being queued.
        assertEquals(Delivery.ACKNOWLEDGED, deliver(0, "not a document").getNow(null));
        final CompletableFuture<String> queued = deliver(0, "1");
        // The queue already holds the message with payload 1, so this one is dropped, counted as
        // failed and acknowledged, bringing failed to 2.
        assertEquals(Delivery.ACKNOWLEDGED, deliver(0, "2").getNow(null));
        assertFalse(queued.isDone());
        assertEquals(2, count("failed"));

        consumer.stop();
        // Stopping hands the queued message on, so it is inserted and acknowledged, leaving
        // exactly one document.
        assertEquals(Delivery.ACKNOWLEDGED, queued.get(10, TimeUnit.SECONDS));
        assertEquals(1, MongoDbServer.find("mongodb://localhost:" + port, database, "c").size());
    }

    @Test
    void writeErrors_dropOnlyTheFailedDocuments() throws Exception {
        // The topic becomes the _id, so the batch of three (x, x, y) holds a duplicate key and one
        // of its inserts is rejected.
        consumer(port, "{\"_id\": \"${mqtt-topic}\"}", 3, 5_000, 10);
        final List<CompletableFuture<String>> outcomes = List.of(deliver(1, "", "x"), deliver(1, "", "x"), deliver(1, "", "y"));
        for (final CompletableFuture<String> outcome : outcomes) {
            // The rejected document is acknowledged too, not resent; only it is counted as failed
            // and the other two as successful.
            assertEquals(Delivery.ACKNOWLEDGED, outcome.get(10, TimeUnit.SECONDS));
        }
        assertEquals(2, count("success"));
        assertEquals(1, count("failed"));
    }

    @Test
    void stoppedConsumer_cancelsMessages_andSchedulesNoResend() throws Exception {
        // Nothing listens on this newly found free port, so the batch cannot be written before the
        // test stops the consumer.
        consumer(freePort(), "{}", 1, 5_000, 10);
        final CompletableFuture<String> pending = deliver(1, "");
        consumer.stop();
        assertEquals(Delivery.CANCELLED, pending.get(10, TimeUnit.SECONDS));
        // Neither the retry executor nor the retry counter saw a resend after stop.
        assertEquals(0, retryExecutor.getTaskCount());
        assertEquals(0, count("retry"));
        // Once stopped, the consumer cancels a new delivery at once.
        assertEquals(Delivery.CANCELLED, deliver(1, "").getNow(null));
    }

    private void consumer(
            final int mongoPort, final @NotNull String template, final int elements, final int millis, final int capacity) {
        final ImmutableSet.Builder<String> variables = ImmutableSet.builder();
        // Collects every placeholder name in the template as the route's allowed variables, so any
        // template passed to the helper is accepted.
        final Matcher matcher = DocumentTemplate.PLACEHOLDER_PATTERN.matcher(template);
        while (matcher.find()) {
            variables.add(matcher.group(1));
        }
        // Pre-increment gives db1 to the first consumer built in the run.
        database = "db" + ++databases;
        // The helper's arguments become the insert thresholds and queue capacity as option
        // strings; the server selection timeout is fixed at 200 for every test.
        final MqttToMongoDbOptions options = new MqttToMongoDbOptions(new OptionReader(ImmutableMap.of(
                "mqtt-to-mongodb.insert.threshold-elements", String.valueOf(elements),
                "mqtt-to-mongodb.insert.threshold-duration", String.valueOf(millis),
                "mqtt-to-mongodb.insert.queue-capacity", String.valueOf(capacity),
                "mqtt-to-mongodb.server-selection-timeout", "200")));
        // The route matches every topic with # and writes into collection c of this test's
        // database; resends back off between 10 ms and 50 ms.
        consumer = MongoInsertConsumerFactory.newInstance(
                new MqttToMongoDbRoute("r", new MongoDbConnection("m", "mongodb://localhost:" + mongoPort, null),
                        List.of("#"), "c", database, new DocumentTemplate(template, variables.build())),
                new RouteMetrics("r", registry, new TotalMetrics(registry)),
                null,
                options,
                new RateLimiter(5, Duration.ofMinutes(1)),
                retryExecutor,
                new ExponentialBackoff(Duration.ofMillis(10), Duration.ofMillis(50)));
    }

    private @NotNull CompletableFuture<String> deliver(final int qos, final @NotNull String payload, final @NotNull String... topic) {
        // The payload goes into the JSON text unescaped, so callers pass only plain payloads; the
        // topic defaults to t when none is given.
        return Delivery.deliver(publish("{\"topic\": \"" + (topic.length > 0 ? topic[0] : "t") + "\", \"qos\": " + qos +
                ", \"payload\": \"" + payload + "\"}"), consumer);
    }

    /**
     * Reads a counter of route r; MetricRegistry.counter creates it at zero if it does not exist
     * yet.
     */
    private long count(final @NotNull String counter) {
        return registry.counter(PREFIX + counter + ".count").getCount();
    }
}
