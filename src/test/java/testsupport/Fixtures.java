package testsupport;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extensions.mongodb.config.entity.MongoDbExtensionConfigEntity;

import jakarta.xml.bind.JAXB;

import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import standin.Publish;

/**
 * Shared test data: configurations, extension homes, PUBLISH packets and free ports.
 */
public final class Fixtures {

    public static final long TIMESTAMP = 1_700_000_000_123L;

    private Fixtures() {
    }

    /**
     * A whole configuration around the given content of the root element.
     */
    public static @NotNull String config(final @NotNull String content) {
        return "<hivemq-mongodb-extension>" + content + "</hivemq-mongodb-extension>";
    }

    public static @NotNull String mongodb(final @NotNull String id, final @NotNull String connectionString) {
        return "<mongodb><id>" + id + "</id><connection-string>" + connectionString + "</connection-string></mongodb>";
    }

    /**
     * A route to the given MongoDB into the collection c of the database db, with the given topic
     * filters and document template; extra elements go into the route as they are.
     */
    public static @NotNull String route(
            final @NotNull String id,
            final @NotNull String mongoDbId,
            final @NotNull String template,
            final @NotNull String extra,
            final @NotNull String... filters) {
        final StringBuilder xml = new StringBuilder("<mqtt-to-mongodb-route><id>" + id + "</id><mongodb-id>" +
                mongoDbId + "</mongodb-id>" + extra + "<mqtt-topic-filters>");
        for (final String filter : filters) {
            xml.append("<mqtt-topic-filter>").append(filter).append("</mqtt-topic-filter>");
        }
        return xml.append("</mqtt-topic-filters><collection>c</collection><database>db</database><processor>")
                .append("<document-template>").append(template).append("</document-template></processor>")
                .append("</mqtt-to-mongodb-route>").toString();
    }

    /**
     * Unmarshals a configuration without the schema, as the configuration service hands it on.
     */
    public static @NotNull MongoDbExtensionConfigEntity entity(final @NotNull String configXml) {
        return JAXB.unmarshal(new StringReader(configXml), MongoDbExtensionConfigEntity.class);
    }

    /**
     * Writes conf/config.xml and a document template templates/doc.json into the home folder.
     */
    public static @NotNull Path home(final @NotNull Path home, final @NotNull String configXml, final @NotNull String template)
            throws IOException {
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("templates"));
        Files.writeString(home.resolve("conf/config.xml"), configXml);
        Files.writeString(home.resolve("templates/doc.json"), template);
        return home;
    }

    public static @NotNull PublishPacket publish(final @NotNull String json) {
        return new Publish(json, 7, TIMESTAMP);
    }

    public static int freePort() throws IOException {
        try (final ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
