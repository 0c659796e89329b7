/*
 * Holds the result of a successful transformation: the global options and the enabled routes, each
 * route carrying its own MongoDB connection.
 */
package app.settings;

import app.route.MqttToMongoDbOptions;
import app.route.MqttToMongoDbRoute;

import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Contains the options and all MQTT to MongoDB routes of the configuration.
 */
@Unmodifiable
public class ExtensionConfig {

    private final @NotNull MqttToMongoDbOptions options;
    /**
     * Only routes whose entity was enabled, in configuration order.
     */
    private final @NotNull ImmutableList<MqttToMongoDbRoute> routes;

    public ExtensionConfig(
            final @NotNull MqttToMongoDbOptions options,
            final @NotNull ImmutableList<MqttToMongoDbRoute> routes) {
        this.options = options;
        this.routes = routes;
    }

    public @NotNull MqttToMongoDbOptions getOptions() {
        return options;
    }

    public @NotNull ImmutableList<MqttToMongoDbRoute> getRoutes() {
        return routes;
    }
}
