/*
 * Turns the parsed configuration entities into the runtime ExtensionConfig and returns a Result
 * instead of throwing. transformEntity first builds the options from the internal options, then
 * one connection per MongoDB entity keyed by its id, then the enabled routes, each bound to its
 * connection and to a DocumentTemplate read from disk. Route problems are collected and reported
 * together, while an unreadable template aborts the run through TransformException. Relative file
 * paths are resolved against the base directory.
 */
package app.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.commons.configuration.service.ConfigurationTransformer;
import com.hivemq.commons.result.Result;
import com.hivemq.extensions.mongodb.config.entity.InternalOptionEntity;
import com.hivemq.extensions.mongodb.config.entity.MongoDbEntity;
import com.hivemq.extensions.mongodb.config.entity.MongoDbExtensionConfigEntity;
import com.hivemq.extensions.mongodb.config.entity.mqtt2mongo.MqttToMongoDbRouteEntity;
import com.hivemq.extensions.mongodb.config.entity.tls.KeystoreEntity;
import com.hivemq.extensions.mongodb.config.entity.tls.TlsEntity;
import com.hivemq.extensions.mongodb.config.entity.tls.TruststoreEntity;

import app.route.DocumentTemplate;
import app.route.MqttToMongoDbOptions;
import app.route.MqttToMongoDbRoute;
import app.settings.ExtensionConfig;
import app.settings.MongoDbConnection;
import app.settings.OptionReader;
import app.tls.TlsOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the entity representation of the configuration into runtime objects.
 */
public class MongoDbConfigTransformer implements ConfigurationTransformer {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(MongoDbConfigTransformer.class);

    /**
     * Base for relative keystore, truststore and document template paths; see resolvePath.
     */
    private final @NotNull Path baseDirectory;

    public MongoDbConfigTransformer(final @NotNull Path baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     * Transforms the entity representation of the config into the runtime representation.
     *
     * @param entity the entity representation of the configuration.
     * @return a result containing the runtime configuration or an error message in the case of failure.
     */
    public @NotNull Result<ExtensionConfig> transformEntity(final @NotNull MongoDbExtensionConfigEntity entity) {
        try {
            // Options are built first and do not depend on connections or routes; for a duplicate
            // key the first value wins.
            final var reader = toOptionReader(entity.getInternalOptionEntities());
            final var options = new MqttToMongoDbOptions(reader);
            final var errors = new ArrayList<String>();
            // toImmutableMap throws IllegalArgumentException when two MongoDB entities share an
            // id, and toMongoDbConfig throws when one has no connection; both end in the generic
            // catch below.
            final var connections =
                    entity.getMongoDbEntities().stream().collect(ImmutableMap.toImmutableMap(MongoDbEntity::getId, this::toMongoDbConfig));
            // Routes need the finished connection map to resolve each route's MongoDB id; problems
            // are appended to errors rather than thrown.
            final var routes = toRoutes(entity.getMqttToMongoDbRouteEntities(), connections, errors);
            if (!errors.isEmpty()) {
                return Result.failure(ErrorFormatter.formatErrors(errors));
            }
            return Result.success(new ExtensionConfig(options, routes));
        } catch (final TransformException transformException) {
            return Result.failure(transformException.getMessage(), transformException.getCause());
        } catch (final Exception e) {
            return Result.failure("the configuration transformation failed due to an exception.", e);
        }
    }

    /**
     * Builds a connection from either an explicit connection string or host, port and optional
     * basic credentials; TLS settings are attached in both cases.
     */
    private @NotNull MongoDbConnection toMongoDbConfig(final @NotNull MongoDbEntity entity) {
        final String connectionString;
        // An explicit connection string takes precedence and is used unchanged, even when a
        // connection element is also present.
        if (entity.getConnectionString() != null) {
            connectionString = entity.getConnectionString();
        } else if (entity.getConnectionEntity() != null) {
            final var connection = entity.getConnectionEntity();
            String authString = "";
            if (connection.getAuthenticationEntity() != null) {
                final var auth = connection.getAuthenticationEntity().getBasicAuthenticationEntity();
                if (auth != null) { // only basic username and password authentication is supported
                    // For example username u and password p give the prefix u:p@; without basic
                    // authentication the prefix stays empty.
                    authString = String.format("%s:%s@", auth.getUsername(), auth.getPassword());
                }
            }
            connectionString = String.format("mongodb://%s%s:%d", authString, connection.getHost(), connection.getPort());
        } else {
            throw new IllegalStateException("Connection not provided for <mongoDb> " + entity.getId());
        }

        return new MongoDbConnection(entity.getId(), connectionString, toTlsOptions(entity.getTlsEntity()));
    }

    /**
     * Returns null when no TLS element is configured or TLS is disabled in it, which means no TLS
     * for the connection.
     */
    private @Nullable TlsOptions toTlsOptions(final @Nullable TlsEntity tlsEntity) {
        if (tlsEntity == null || !tlsEntity.isEnabled()) {
            return null;
        }
        final KeystoreEntity keyStore = tlsEntity.getKeyStore();
        final TruststoreEntity trustStore = tlsEntity.getTrustStore();
        // Keystore and truststore are optional independently: an absent one leaves its path and
        // password fields null, and present store paths are resolved against the base directory.
        return new TlsOptions(
                keyStore != null ? resolvePath(Path.of(keyStore.getPath()), baseDirectory) : null,
                keyStore != null ? keyStore.getPassword().toCharArray() : null,
                keyStore != null ? keyStore.getPrivateKeyPassword().toCharArray() : null,
                trustStore != null ? resolvePath(Path.of(trustStore.getPath()), baseDirectory) : null,
                trustStore != null ? trustStore.getPassword().toCharArray() : null,
                tlsEntity.verifyHostname());
    }

    /**
     * Creates routes for enabled route entities only, in input order; missing connections and
     * unknown template variables go to errorsList, and an unreadable template throws
     * TransformException.
     */
    private @NotNull ImmutableList<MqttToMongoDbRoute> toRoutes(
            final @NotNull List<MqttToMongoDbRouteEntity> entities,
            final @NotNull ImmutableMap<String, MongoDbConnection> mongoDbs,
            final @NotNull ArrayList<String> errorsList) {

        final var result =
                ImmutableList.<MqttToMongoDbRoute>builder();
        for (final var entity : entities) {
            // Disabled routes are neither checked nor built, so their connection ids and templates
            // are not looked at here.
            if (!entity.isEnabled()) {
                continue;
            }
            final MongoDbConnection connection = mongoDbs.get(entity.getMongoDbId());
            if (connection == null) {
                errorsList.add(String.format("The <mongodb-id> '%s' of <mqtt-to-mongodb-route> '%s' does not exist.",
                        entity.getMongoDbId(),
                        entity.getId()));
                continue;
            }
            try {
                // Files.readString reads the whole file as UTF-8 after path resolution, e.g.
                // templates/doc.json with base /opt/ext reads /opt/ext/templates/doc.json.
                final String template =
                        Files.readString(resolvePath(Path.of(entity.getProcessor().getDocumentTemplate()), baseDirectory));
                // A set, so a placeholder used several times in the template is recorded once.
                final var variables = ImmutableSet.<String>builder();
                final Matcher matcher = DocumentTemplate.PLACEHOLDER_PATTERN.matcher(template);

                // Each find() returns the next ${...} placeholder; group 1 is the name between the
                // braces, e.g. mqtt-topic for ${mqtt-topic}.
                while (matcher.find()) {
                    final String key = matcher.group(1);
                    // Accepted names are the built-in variables and any name starting with
                    // mqtt-user-properties$, such as mqtt-user-properties$region; every other name
                    // adds one error per occurrence.
                    if (!DocumentTemplate.BUILT_IN_VARIABLES.contains(key) &&
                            !key.startsWith("mqtt-user-properties$")) {
                        final var validReplacements = new ArrayList<>(DocumentTemplate.BUILT_IN_VARIABLES);
                        validReplacements.add("mqtt-user-properties$example-user-property-name");
                        errorsList.add(String.format(
                                "The <document-template> '%s' of <mqtt-to-mongodb-route> '%s' contains an " +
                                        "unknown replacement variable ${%s}. Valid replacements are: %s",
                                entity.getProcessor().getDocumentTemplate(),
                                entity.getId(),
                                key,
                                validReplacements));
                    }
                    // Unknown names are still recorded, but their error makes transformEntity
                    // return a failure, so the route is not used.
                    variables.add(key);
                }
                final var route =
                        new MqttToMongoDbRoute(entity.getId(),
                                connection,
                                ImmutableList.copyOf(entity.getMqttTopicFilters()),
                                entity.getCollection(),
                                entity.getDatabase(),
                                new DocumentTemplate(template, variables.build()));
                result.add(route);
            } catch (final IOException e) {
                // An unreadable template stops processing at once instead of being collected, so
                // later routes are not examined.
                throw new TransformException(
                        "Could not read <document-template> of <mqtt-to-mongodb-route> '" + entity.getId() +
                                "' because of an exception.",
                        e);
            }
        }
        return result.build();
    }


    /**
     * Collects internal options into an insertion-ordered map; when a key repeats, putIfAbsent
     * keeps the first value and the later one is only logged at debug level.
     */
    private static @NotNull OptionReader toOptionReader(final @NotNull List<InternalOptionEntity> internalConfigs) {
        final var map = new LinkedHashMap<String, String>();
        for (final var internalOption : internalConfigs) {
            if (map.putIfAbsent(internalOption.getKey(), internalOption.getValue()) != null) {
                LOGGER.debug(
                        "{}: Duplicate internal configuration key '{}' found. Use first occurrence.",
                        "HiveMQ Enterprise Extension for MongoDB",
                        internalOption.getKey());
            }
        }
        return new OptionReader(ImmutableMap.copyOf(map));
    }

    private static @NotNull Path resolvePath(final @NotNull Path path, final @NotNull Path baseDirectory) {
        if (!path.isAbsolute()) {
            return baseDirectory.resolve(path);
        }
        return path;
    }

    /**
     * Unchecked so it can leave the loop in toRoutes and be told apart from other exceptions in
     * transformEntity.
     */
    private static class TransformException extends RuntimeException {
        public TransformException(final @NotNull String message, final @NotNull Throwable cause) {
            super(message, cause);
        }
    }

    @Override
    public @NotNull Result transform(final @NotNull Object inputConfig) {
        // The cast runs outside transformEntity's try block, so input of another type throws
        // ClassCastException to the caller instead of yielding a failure result.
        return transformEntity((MongoDbExtensionConfigEntity) inputConfig);
    }
}
