/*
 * Tests MongoDbConfigTransformer by feeding it XML configs built with the Fixtures helpers,
 * against a temporary home directory that holds the document templates. transform asserts that the
 * result succeeded and returns it for the value checks. transformResult returns the raw result so
 * that the failure tests can inspect its message and cause.
 */
package app.config;

import app.settings.ExtensionConfig;
import app.settings.MongoDbConnection;
import app.tls.TlsOptions;

import com.hivemq.commons.result.Result;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Fixtures.config;
import static testsupport.Fixtures.entity;
import static testsupport.Fixtures.mongodb;
import static testsupport.Fixtures.route;

class MongoDbConfigTransformerTest {

    /**
     * Host, port and basic credentials. Two mongodb entries reuse them: one also has a connection
     * string, the other relies on them alone.
     */
    private static final String CONNECTION = "<connection><host>db.local</host><port>27018</port>" +
            "<authentication><basic><username>user</username><password>pw</password></basic></authentication></connection>";

    @TempDir
    @NotNull Path home;

    @BeforeEach
    void template() throws Exception {
        // The template uses one plain variable and one user-property variable. The transformer
        // reports this pair as the template's variable set.
        Files.writeString(home.resolve("doc.json"), "{\"t\": \"${mqtt-topic}\", \"d\": \"${mqtt-user-properties$device}\"}");
        // ${mqtt-nothing} is not a valid replacement, so any route that uses this template must
        // fail with the list of valid names.
        Files.writeString(home.resolve("bad.json"), "{\"x\": \"${mqtt-nothing}\"}");
    }

    @Test
    void connections_stringWinsOverHostAndPort_credentialsGoIntoTheUrl_tlsOnlyWhenEnabled() {
        final ExtensionConfig config = transform("<mongodbs>" +
                "<mongodb><id>both</id>" + CONNECTION + "<connection-string>mongodb://other:1</connection-string></mongodb>" +
                "<mongodb><id>host</id>" + CONNECTION + "<tls><enabled>false</enabled></tls></mongodb>" +
                "<mongodb><id>tls</id><connection-string>mongodb://x</connection-string><tls><verify-hostname>false</verify-hostname>" +
                "<keystore><path>tls/key.p12</path><password>kp</password><private-key-password>pk</private-key-password></keystore>" +
                "<truststore><path>/etc/trust.jks</path><password>tp</password></truststore></tls></mongodb>" +
                "</mongodbs><mqtt-to-mongodb-routes>" + route("r1", "both", "doc.json", "", "a") + route("r2", "host", "doc.json", "", "a") +
                route("r3", "tls", "doc.json", "", "a") + "</mqtt-to-mongodb-routes>").getValue();

        // Routes keep their configuration order, so index 0, 1 and 2 are r1, r2 and r3.
        final List<MongoDbConnection> connections = config.getRoutes().stream().map(r -> r.getMongoDb()).toList();
        assertEquals("mongodb://other:1", connections.get(0).getConnectionString());
        assertNull(connections.get(0).getTlsOptions());
        assertEquals("mongodb://user:pw@db.local:27018", connections.get(1).getConnectionString());
        assertNull(connections.get(1).getTlsOptions());
        // The relative keystore path is resolved against home, the absolute truststore path is
        // kept as it is, and the passwords come back as char arrays.
        final TlsOptions tls = connections.get(2).getTlsOptions();
        assertEquals(home.resolve("tls/key.p12"), tls.getKeyStorePath());
        assertArrayEquals("kp".toCharArray(), tls.getKeyStorePassword());
        assertArrayEquals("pk".toCharArray(), tls.getKeyStorePrivateKeyPassword());
        assertEquals(Path.of("/etc/trust.jks"), tls.getTrustStorePath());
        assertArrayEquals("tp".toCharArray(), tls.getTrustStorePassword());
        assertFalse(tls.getVerifyHostname());
    }

    @Test
    void routes_unknownIdsAndVariablesListedTogether_disabledSkipped_pathsResolved_firstInternalKeyKept() {
        // r1 points to an unknown mongodb id and r2 uses a template with an unknown variable. The
        // disabled route 'off' has both faults, but it adds no error.
        final Result<ExtensionConfig> failed = transformResult("<mongodbs>" + mongodb("m", "mongodb://x") +
                "</mongodbs><mqtt-to-mongodb-routes>" + route("r1", "nowhere", "doc.json", "", "a") +
                route("off", "nowhere", "missing.json", "<enabled>false</enabled>", "a") +
                route("r2", "m", "bad.json", "", "a") + "</mqtt-to-mongodb-routes>");
        // Both errors arrive in one message, in route order, formatted by the same ErrorFormatter
        // that the transformer uses.
        assertEquals(ErrorFormatter.formatErrors(List.of(
                "The <mongodb-id> 'nowhere' of <mqtt-to-mongodb-route> 'r1' does not exist.",
                "The <document-template> 'bad.json' of <mqtt-to-mongodb-route> 'r2' contains an unknown replacement " +
                        "variable ${mqtt-nothing}. Valid replacements are: [mqtt-qos, mqtt-topic, mqtt-payload-utf8, " +
                        "mqtt-payload-base64, mqtt-retain, mqtt-packet-id, mqtt-payload-format-indicator, mqtt-response-topic, " +
                        "mqtt-correlation-data-utf8, mqtt-correlation-data-base64, mqtt-user-properties-json, timestamp-ms, " +
                        "timestamp-iso-8601, mqtt-user-properties$example-user-property-name]")), failed.getMessage());

        // The same internal option key appears twice, with values 7 and 9. The assertion below
        // shows that the first value, 7, wins.
        final ExtensionConfig config = transform("<internal>" +
                "<option><key>mqtt-to-mongodb.insert.threshold-elements</key><value>7</value></option>" +
                "<option><key>mqtt-to-mongodb.insert.threshold-elements</key><value>9</value></option></internal><mongodbs>" +
                mongodb("m", "mongodb://x") + "</mongodbs><mqtt-to-mongodb-routes>" +
                route("off", "nowhere", "missing.json", "<enabled>false</enabled>", "a") +
                route("rel", "m", "doc.json", "", "a", "b/#") +
                route("abs", "m", home.resolve("doc.json").toString(), "", "c") + "</mqtt-to-mongodb-routes>").getValue();
        assertEquals(7, config.getOptions().getInsertThresholdElements());
        // The disabled route is dropped from the result, and the remaining routes keep their
        // order.
        assertEquals(List.of("rel", "abs"), config.getRoutes().stream().map(r -> r.getId()).toList());
        assertEquals(List.of("a", "b/#"), config.getRoutes().get(0).getMqttTopicFilters());
        // Database "db" and collection "c" come from what the route fixture writes for a route.
        assertEquals("db", config.getRoutes().get(0).getDatabase());
        assertEquals("c", config.getRoutes().get(0).getCollection());
        // The 'abs' route reads its template from an absolute path, and it parses to the same
        // variable set as the relative 'rel' route.
        assertEquals(Set.of("mqtt-topic", "mqtt-user-properties$device"),
                config.getRoutes().get(1).getDocumentTemplate().getVariables());
    }

    @Test
    void failures_noConnection_duplicateId_unreadableTemplate() throws Exception {
        // A mongodb entry with neither a connection block nor a connection string fails with a
        // generic message, and the specific reason is in the cause.
        final Result<ExtensionConfig> noConnection = transformResult("<mongodbs><mongodb><id>m</id></mongodb></mongodbs>" +
                "<mqtt-to-mongodb-routes/>");
        assertEquals("the configuration transformation failed due to an exception.", noConnection.getMessage());
        assertEquals("Connection not provided for <mongoDb> m", noConnection.getCause().getMessage());

        // Two mongodb entries with id 'm' fail with an IllegalArgumentException as the cause.
        final Result<ExtensionConfig> duplicate = transformResult("<mongodbs>" + mongodb("m", "mongodb://a") +
                mongodb("m", "mongodb://b") + "</mongodbs><mqtt-to-mongodb-routes/>");
        assertEquals("the configuration transformation failed due to an exception.", duplicate.getMessage());
        assertTrue(duplicate.getCause() instanceof IllegalArgumentException);

        // A directory named dir.json exists, but it cannot be read as a file, so reading the
        // template fails with an IOException.
        Files.createDirectory(home.resolve("dir.json"));
        final Result<ExtensionConfig> unreadable = transformResult("<mongodbs>" + mongodb("m", "mongodb://a") +
                "</mongodbs><mqtt-to-mongodb-routes>" + route("r", "m", "dir.json", "", "a") + "</mqtt-to-mongodb-routes>");
        assertEquals("Could not read <document-template> of <mqtt-to-mongodb-route> 'r' because of an exception.",
                unreadable.getMessage());
        assertTrue(unreadable.getCause() instanceof IOException);
    }

    /**
     * The result's message is the assertion message, so a failure prints the transformer's own
     * error text.
     */
    private @NotNull Result<ExtensionConfig> transform(final @NotNull String content) {
        final Result<ExtensionConfig> result = transformResult(content);
        assertTrue(result.isSuccess(), result.getMessage());
        return result;
    }

    /**
     * The cast narrows the transformer's return value to Result<ExtensionConfig>, and the
     * suppression covers that unchecked generic cast.
     */
    @SuppressWarnings("unchecked")
    private @NotNull Result<ExtensionConfig> transformResult(final @NotNull String content) {
        return (Result<ExtensionConfig>) new MongoDbConfigTransformer(home).transform(entity(config(content)));
    }
}
