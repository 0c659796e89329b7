package app.route;

import app.settings.MongoDbConnection;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Configures a route from one or more MQTT topics to a document in a MongoDB collection using a template.
 */
@Unmodifiable
public class MqttToMongoDbRoute {

    private final @NotNull String id;
    /**
     * Several routes may hold the same connection object when they name the same MongoDB id.
     */
    private final @NotNull MongoDbConnection mongoDb;
    /**
     * Stored as given; the transformer passes an ImmutableList copy, so the list returned here
     * cannot be modified.
     */
    private final @NotNull List<String> mqttTopicFilters;
    private final @NotNull String collection;
    /**
     * Database and collection names are taken from the configuration without checks here.
     */
    private final @NotNull String database;
    private final @NotNull DocumentTemplate documentTemplate;

    public MqttToMongoDbRoute(
            final @NotNull String id,
            final @NotNull MongoDbConnection mongoDb,
            final @NotNull List<String> mqttTopicFilters,
            final @NotNull String collection,
            final @NotNull String database,
            final @NotNull DocumentTemplate documentTemplate) {
        this.id = id;
        this.mongoDb = mongoDb;
        this.mqttTopicFilters = mqttTopicFilters;
        this.collection = collection;
        this.database = database;
        this.documentTemplate = documentTemplate;
    }

    /**
     * @return the ID of this route.
     */
    public @NotNull String getId() {
        return id;
    }

    /**
     * @return the reference to the MongoDB connection.
     */
    public @NotNull MongoDbConnection getMongoDb() {
        return mongoDb;
    }

    /**
     * @return all MQTT topic filters that are subscribed to.
     */
    public @NotNull List<String> getMqttTopicFilters() {
        return mqttTopicFilters;
    }

    /**
     * @return the MongoDB collection in which documents are inserted.
     */
    public @NotNull String getCollection() {
        return collection;
    }

    /**
     * @return the MongoDB database that includes the collection for this route.
     */
    public @NotNull String getDatabase() {
        return database;
    }

    /**
     * @return the template for the documents.
     */
    public @NotNull DocumentTemplate getDocumentTemplate() {
        return documentTemplate;
    }
}
