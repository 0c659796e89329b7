/*
 * Runs MongoDbExtensionMain through the broker's start and stop calls, with a MongoServer on a
 * local port as the database. Each start writes config.xml and the template into the temporary
 * home, passes refusals::add so that every refusal reason is recorded, and delivers publishes to
 * the consumer registered for route "r". One metric registry and one extension instance are shared
 * across restarts within a test. The @AfterEach method stops the extension and shuts down any
 * server that was started.
 */
package com.hivemq.extensions.mongodb;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.platform.sdk.api.services.health.api.HealthStatus;

import de.bwaldvogel.mongo.MongoServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Delivery;
import standin.MongoDbServer;
import standin.StandInConsumerService;
import standin.StandInHealthService;
import standin.StandInLicenseService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Broker.startInput;
import static testsupport.Fixtures.TIMESTAMP;
import static testsupport.Fixtures.config;
import static testsupport.Fixtures.freePort;
import static testsupport.Fixtures.home;
import static testsupport.Fixtures.mongodb;
import static testsupport.Fixtures.publish;
import static testsupport.Fixtures.route;

/**
 * One test per job, through the extension as the broker starts and stops it.
 */
class MongoDbExtensionMainTest {

    /**
     * ${mqtt-payload-utf8} and ${timestamp-ms} are unquoted, so a JSON payload becomes a nested
     * document and the timestamp a number. A missing user property yields an empty string.
     */
    private static final String TEMPLATE = "{\"topic\": \"${mqtt-topic}\", \"qos\": \"${mqtt-qos}\", " +
            "\"reading\": ${mqtt-payload-utf8}, \"device\": \"${mqtt-user-properties$device}\", \"ts\": ${timestamp-ms}}";
    /**
     * The prefix shared by the per-route and total metric names checked below.
     */
    private static final String PREFIX = "com.hivemq.extensions.mongodb.mqtt-to-mongodb.";

    /**
     * Counters accumulate across a stop and restart in the same test, which is why the TLS test
     * expects 2 after its second message.
     */
    private final @NotNull MetricRegistry registry = new MetricRegistry();
    private final @NotNull StandInConsumerService consumers = new StandInConsumerService();
    private final @NotNull StandInHealthService health = new StandInHealthService();
    private final @NotNull MongoDbExtensionMain extension =
            new MongoDbExtensionMain(registry, consumers, new StandInLicenseService(), health);
    private final @NotNull List<String> refusals = new ArrayList<>();
    /**
     * Stays null until startMongoDb runs, and stop() shuts the server down only when it was
     * started.
     */
    private @Nullable MongoServer server;

    @TempDir
    @NotNull Path home;

    @AfterEach
    void stop() {
        // Runs after every test, including the stop test, which has already stopped the extension
        // once.
        extension.extensionStop(new ExtensionStopInput() {}, new ExtensionStopOutput() {});
        if (server != null) {
            server.shutdownNow();
        }
    }

    @Test
    void start_refusedOnOldBrokerOrUnreadableVersion() throws IOException {
        // 4.8.9 is refused with a fixed message, while 4.9.0 starts in the other tests.
        start("4.8.9", config(""));
        assertEquals(List.of("Unsupported HiveMQ version."), refusals);
        // "unknown" has no leading digits, so the version cannot be read. The refusal then carries
        // the general start failure prefix, and it is the second entry because the first attempt
        // added one.
        start("unknown", config(""));
        assertTrue(refusals.get(1).startsWith("Not able to start HiveMQ Enterprise Extension for MongoDB, reason: "));
        assertTrue(consumers.registrations().isEmpty());
    }

    @Test
    void start_refusedForConfigurationErrors_listingAllOfThem() throws IOException {
        // Errors from the enabled r1 and the disabled r2 are reported together in one refusal, and
        // no consumer gets registered.
        start("4.9.0", config("<mongodbs>" + mongodb("m", "mongodb://localhost:1") + "</mongodbs><mqtt-to-mongodb-routes>" +
                route("r1", "m", "templates/missing.json", "", "a/#/b") +
                route("r2", "m", "templates/doc.json", "<enabled>false</enabled>", "x+") + "</mqtt-to-mongodb-routes>"));
        final String reason = refusals.get(0);
        assertTrue(reason.contains("config.xml' because of the following errors:"), reason);
        assertTrue(reason.contains("'r1' has an invalid MQTT topic filter 'a/#/b'"), reason);
        assertTrue(reason.contains("templates/missing.json' of <mqtt-to-mongodb-route> 'r1' does not exist."), reason);
        assertTrue(reason.contains("'r2' has an invalid MQTT topic filter 'x+'"), reason);
        assertTrue(consumers.registrations().isEmpty());
    }

    @Test
    void start_refusedPastStarterLicenceLimit() throws IOException {
        // Two enabled routes exceed the limit of one that the licence information here reports.
        start("4.9.0", config("<mongodbs>" + mongodb("m", "mongodb://localhost:1") + "</mongodbs><mqtt-to-mongodb-routes>" +
                route("r1", "m", "templates/doc.json", "", "a") + route("r2", "m", "templates/doc.json", "", "b") +
                "</mqtt-to-mongodb-routes>"));
        assertTrue(refusals.get(0).contains("Exceeded HiveMQ license limit: Configured 2 <mqtt-to-mongodb-route>, maximum is 1."),
                refusals.get(0));
    }

    @Test
    void matchingMessages_becomeDocuments_andAreAcknowledged() throws Exception {
        final int port = startMongoDb(null, null);
        start("4.28.1", routeTo("<connection><host>localhost</host><port>" + port + "</port></connection>", ""));
        assertEquals(List.of(), refusals);
        // Each route registers one consumer, under its id, with its topic filters in configuration
        // order.
        assertEquals(List.of("sensors/#", "lights/+"), consumers.registrations().get("r").options().getTopicFilters());
        assertEquals(HealthStatus.UP, health.report().get("configuration").getStatus());
        assertEquals(1, health.report().get("configuration").getDetails().get("mqtt-to-mongodb-routes-count"));

        // QoS 1 is written as "AT_LEAST_ONCE", the payload {"c": 21} becomes a nested document,
        // and device comes from the user property.
        assertEquals(Delivery.ACKNOWLEDGED, await(deliver(
                "{\"topic\": \"sensors/t\", \"qos\": 1, \"payload\": \"{\\\"c\\\": 21}\", \"userProperties\": {\"device\": \"d1\"}}")));
        // This message has no user properties and no qos field, so the second document's device is
        // the empty string.
        assertEquals(Delivery.ACKNOWLEDGED, await(deliver("{\"topic\": \"lights/l\", \"payload\": \"true\"}")));

        final List<Document> documents = MongoDbServer.find("mongodb://localhost:" + port, "db", "c");
        assertEquals(2, documents.size());
        final Document first = documents.get(0);
        assertEquals("sensors/t", first.get("topic"));
        assertEquals("AT_LEAST_ONCE", first.get("qos"));
        assertEquals(new Document("c", 21), first.get("reading"));
        assertEquals("d1", first.get("device"));
        // The publish fixture sets TIMESTAMP, and ${timestamp-ms} writes it through.
        assertEquals(TIMESTAMP, first.get("ts"));
        assertEquals("", documents.get(1).get("device"));

        assertEquals(2, registry.counter(PREFIX + "r.success.count").getCount());
        assertEquals(2, registry.counter(PREFIX + "total.consumer-incoming.count").getCount());
        assertEquals(2, registry.counter("com.hivemq.extensions.mongodb.messages.outgoing.total").getCount());
        // After both acknowledgements, the in-progress gauge is back to 0.
        assertEquals(0L, registry.getGauges().get(PREFIX + "r.in-progress.count.current").getValue());
        // Only "at least one" is asserted, because the two inserts may arrive in one batch or in
        // two.
        assertTrue(registry.histogram(PREFIX + "r.batch.size").getCount() >= 1);
    }

    @Test
    void unreachableMongoDb_resendsQos1UntilItIsUp_dropsQos0() throws Exception {
        // A free port on which nothing listens yet, so every insert fails until the server starts
        // on it.
        final int port = freePort();
        // A 300 ms server selection timeout and resend delays of 50 to 200 ms make a retry happen
        // within the 500 ms sleep below.
        start("4.9.0", config("<internal>" + option("mqtt-to-mongodb.server-selection-timeout", "300") +
                option("mqtt-to-mongodb.initial-max-resend-delay", "50") +
                option("mqtt-to-mongodb.final-max-resend-delay", "200") + "</internal>" +
                "<mongodbs>" + mongodb("m", "mongodb://localhost:" + port) + "</mongodbs><mqtt-to-mongodb-routes>" +
                route("r", "m", "templates/doc.json", "", "sensors/#") + "</mqtt-to-mongodb-routes>"));
        final CompletableFuture<String> qos0 = deliver("{\"topic\": \"sensors/a\", \"qos\": 0, \"payload\": \"0\"}");
        final CompletableFuture<String> qos1 = deliver("{\"topic\": \"sensors/b\", \"qos\": 1, \"payload\": \"1\"}");

        // The QoS 0 message is acknowledged even though its insert failed, and it counts once as
        // failed rather than being retried.
        assertEquals(Delivery.ACKNOWLEDGED, await(qos0));
        assertEquals(1, registry.counter(PREFIX + "r.failed.count").getCount());
        Thread.sleep(500);
        assertTrue(registry.counter(PREFIX + "r.retry.count").getCount() >= 1);
        // The QoS 1 message stays pending while it is being resent.
        assertFalse(qos1.isDone());

        // Starting the server on the same port lets the next resend succeed, so only sensors/b is
        // stored.
        startMongoDb(port, null);
        assertEquals(Delivery.ACKNOWLEDGED, await(qos1));
        final List<Document> documents = MongoDbServer.find("mongodb://localhost:" + port, "db", "c");
        assertEquals(List.of("sensors/b"), documents.stream().map(d -> d.get("topic")).toList());
    }

    @Test
    void tls_writesThroughTrustStore_orTheJvmDefaultTrust() throws Exception {
        keytool("-genkeypair", "-alias", "mongo", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", "server.p12", "-storepass", "secret", "-keypass", "secret");
        keytool("-exportcert", "-alias", "mongo", "-keystore", "server.p12", "-storepass", "secret", "-file", "server.crt");
        keytool("-importcert", "-noprompt", "-alias", "mongo", "-file", "server.crt", "-storetype", "JKS",
                "-keystore", "trust.jks", "-storepass", "secret");
        final int port = startMongoDb(null, home.resolve("server.p12"));
        // The truststore path is relative, so it resolves against home, where keytool wrote
        // trust.jks.
        start("4.9.0", routeTo("<connection><host>localhost</host><port>" + port + "</port></connection>",
                "<tls><truststore><path>trust.jks</path><password>secret</password></truststore></tls>"));

        assertEquals(Delivery.ACKNOWLEDGED, await(deliver("{\"topic\": \"sensors/t\", \"payload\": \"5\"}")));
        assertEquals(1, registry.counter(PREFIX + "r.success.count").getCount());

        // Without a truststore, the connection trusts what the JVM trusts.
        extension.extensionStop(new ExtensionStopInput() {}, new ExtensionStopOutput() {});
        // With an empty tls element and no truststore, the connection trusts what the JVM trusts,
        // so these properties point the JVM at trust.jks. The finally block clears them again.
        System.setProperty("javax.net.ssl.trustStore", home.resolve("trust.jks").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try {
            start("4.9.0", routeTo("<connection><host>localhost</host><port>" + port + "</port></connection>", "<tls/>"));
            assertEquals(Delivery.ACKNOWLEDGED, await(deliver("{\"topic\": \"sensors/t\", \"payload\": \"6\"}")));
            assertEquals(2, registry.counter(PREFIX + "r.success.count").getCount());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void stop_removesConsumers_unregistersGauges_cancelsLateMessages() throws Exception {
        // Nothing listens on this port, but the consumer is taken before the stop and used after
        // it.
        start("4.9.0", routeTo("<connection-string>mongodb://localhost:" + freePort() + "</connection-string>", ""));
        final var consumer = consumers.registrations().get("r").consumer().get();
        stop();
        assertTrue(consumers.registrations().isEmpty());
        assertTrue(registry.getGauges().isEmpty());
        // A message that reaches a stopped consumer comes back as CANCELLED.
        assertEquals(Delivery.CANCELLED, await(Delivery.deliver(publish("{\"topic\": \"sensors/t\"}"), consumer)));
    }

    private void start(final @NotNull String version, final @NotNull String configXml) throws IOException {
        home(home, configXml, TEMPLATE);
        // The same extension instance is started again on each call, and refusal reasons are
        // appended in order.
        extension.extensionStart(startInput(version, home.toFile()), refusals::add);
    }

    /**
     * Builds one mongodb entry "m" with the given connection and TLS elements, and one route "r"
     * on sensors/# and lights/+.
     */
    private static @NotNull String routeTo(final @NotNull String connection, final @NotNull String tls) {
        return config("<mongodbs><mongodb><id>m</id>" + connection + tls + "</mongodb></mongodbs><mqtt-to-mongodb-routes>" +
                route("r", "m", "templates/doc.json", "", "sensors/#", "lights/+") + "</mqtt-to-mongodb-routes>");
    }

    private static @NotNull String option(final @NotNull String key, final @NotNull String value) {
        return "<option><key>" + key + "</key><value>" + value + "</value></option>";
    }

    private int startMongoDb(final @Nullable Integer port, final @Nullable Path keyStore) throws Exception {
        // A given port is reused so that a server can come up where the extension already points.
        // The keystore password is passed only when a keystore is given.
        final int chosen = port != null ? port : freePort();
        server = MongoDbServer.start("localhost", chosen, keyStore, keyStore != null ? "secret" : null);
        return chosen;
    }

    private @NotNull CompletableFuture<String> deliver(final @NotNull String json) {
        return Delivery.deliver(publish(json), consumers.registrations().get("r").consumer().get());
    }

    private static @NotNull String await(final @NotNull CompletableFuture<String> outcome) throws Exception {
        // Waits at most 20 seconds, and throws TimeoutException if the delivery has not finished
        // by then.
        return outcome.get(20, TimeUnit.SECONDS);
    }

    private void keytool(final @NotNull String... args) throws Exception {
        // Uses the keytool from the JDK that runs the tests.
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        // Running in home makes the relative keystore files land there. A non-zero exit fails the
        // test.
        final Process process = new ProcessBuilder(command).directory(home.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor());
    }
}
