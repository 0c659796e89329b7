/*
 * Checks a parsed configuration entity before it is transformed and reports every problem found in
 * one VoidResult. validateEntity runs the license limit check, the check that at least one route
 * is enabled, and the per-route checks on topic filters and template files, all appending to a
 * shared error list that ErrorFormatter turns into a single failure message. Any exception thrown
 * during these checks becomes a generic failure instead of propagating.
 */
package app.config;

import com.hivemq.commons.configuration.service.ConfigurationValidator;
import com.hivemq.commons.result.VoidResult;
import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;
import com.hivemq.extensions.mongodb.config.entity.MongoDbExtensionConfigEntity;
import com.hivemq.extensions.mongodb.config.entity.mqtt2mongo.MqttToMongoDbRouteEntity;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;

import hmo.license.FeatureGates;
import hivemq.mongodb.util.TopicFilterValidator;
import hivemq.mongodb.util.Utf8Lengths;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a MongoDbExtensionConfigEntity.
 */
public class MongoDbConfigValidator implements ConfigurationValidator {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(MongoDbConfigValidator.class);

    /**
     * Base for relative document template paths, resolved the same way as in the transformer.
     */
    private final @NotNull Path baseDirectory;
    /**
     * License consulted by checkLicenseLimit to decide whether the route count is limited.
     */
    private final @NotNull PlatformLicenseInformation licenseInformation;

    public MongoDbConfigValidator(
            final @NotNull Path baseDirectory, final @NotNull PlatformLicenseInformation licenseInformation) {
        this.baseDirectory = baseDirectory;
        this.licenseInformation = licenseInformation;
    }

    /**
     * Perform a validation on the provided object.
     *
     * @param input the configuration entity to validate.
     * @return a void result indicating the outcome of the validation.
     */
    public @NotNull VoidResult validateEntity(final @NotNull MongoDbExtensionConfigEntity input) {
        try {
            final var errors = new ArrayList<String>();

            // The order only sets the order of messages in the list; every check runs, even after
            // earlier errors.
            checkLicenseLimit(input, errors, licenseInformation);

            checkRoutesEnabled(input.getMqttToMongoDbRouteEntities(), errors);
            validateRoutes(input.getMqttToMongoDbRouteEntities(), errors);

            if (!errors.isEmpty()) {
                return VoidResult.failure(ErrorFormatter.formatErrors(errors));
            }
            return VoidResult.success();
        } catch (final Exception e) {
            return VoidResult.failure("Validation failed.", e);
        }
    }

    private static void checkRoutesEnabled(
            final @NotNull List<MqttToMongoDbRouteEntity> routes,
            final @NotNull List<String> errors) {
        // Also adds its error for an empty route list, since noneMatch is true when there are no
        // elements.
        if (routes.stream().noneMatch(MqttToMongoDbRouteEntity::isEnabled)) {
            errors.add("No <mqtt-to-mongodb-route> is enabled.");
        }
    }

    /**
     * Checks every route, enabled or not, for topic filter validity and template existence.
     */
    private void validateRoutes(
            final @NotNull List<MqttToMongoDbRouteEntity> routes,
            final @NotNull List<String> errors) {
        for (final var route : routes) {
            validateTopicFilters(route.getMqttTopicFilters(), route.getId(), "<mqtt-to-mongodb-route>", errors);
            Path templatePath = Path.of(route.getProcessor().getDocumentTemplate());
            if (!templatePath.isAbsolute()) {
                templatePath = baseDirectory.resolve(templatePath);
            }

            // Only existence is checked here; e.g. templates/doc.json with base /opt/ext must
            // exist as /opt/ext/templates/doc.json.
            if (!templatePath.toFile().exists()) {
                errors.add("The <document-template> '" +
                        templatePath.toAbsolutePath() +
                        "' of <mqtt-to-mongodb-route> '" +
                        route.getId() +
                        "' does not exist.");
            }
        }
    }

    // checks the UTF-8 length and the syntax of each topic filter
    private static void validateTopicFilters(
            final @NotNull List<String> topicFilters,
            final @NotNull String id,
            final @NotNull String entity,
            final @NotNull List<String> errors) {
        for (final var topicFilter : topicFilters) {
            // Compares the length returned by Utf8Lengths.encodedUtf8Length with 65535, the
            // largest value a two-byte MQTT string length prefix can hold.
            final int topicFilterUtf8Length = Utf8Lengths.encodedUtf8Length(topicFilter);
            if (topicFilterUtf8Length > 65535) {
                errors.add(String.format(
                        "%s '%s' has an MQTT topic filter that is too long. " +
                                "It must not be longer than %d characters, but it has %d characters.",
                        entity,
                        id,
                        65535,
                        topicFilterUtf8Length));
            }
            // A too long filter also gets this syntax check, so one filter can add two errors.
            if (!TopicFilterValidator.isValidTopicFilter(topicFilter)) {
                errors.add(String.format("%s '%s' has an invalid MQTT topic filter '%s'.", entity, id, topicFilter));
            }
        }
    }

    /**
     * Applies only to the STARTER edition; other editions return before anything is counted or
     * logged. Example: with 3 enabled routes and a limit of 2, one error is added and the
     * error-level message is logged instead of the usage summary.
     */
    static void checkLicenseLimit(
            final @NotNull MongoDbExtensionConfigEntity input,
            final @NotNull List<String> errors,
            final @NotNull PlatformLicenseInformation licensingService) {
        if (licensingService.getEdition() != LicenseEdition.STARTER) {
            return;
        }
        boolean exceeding = false;
        final StringBuilder loggingLicenseInfo = new StringBuilder();
        loggingLicenseInfo.append(
                "HiveMQ Enterprise Extension for MongoDB: You are using the following features of your HiveMQ license:");

        // Only enabled routes count toward the limit.
        final long numRoutes =
                input.getMqttToMongoDbRouteEntities().stream().filter(MqttToMongoDbRouteEntity::isEnabled).count();
        // The limit comes from resolving the route feature gate against the license.
        final long maxRoutes = FeatureGates.FeatureGate.MQTT_TO_MONGODB_ROUTES.resolve(licensingService);
        if (numRoutes > maxRoutes) {
            errors.add(String.format("Exceeded HiveMQ license limit: Configured %d <mqtt-to-mongodb-route>, " +
                    "maximum is %d.", numRoutes, maxRoutes));
            exceeding = true;
        }
        loggingLicenseInfo.append("\n\t- ")
                .append(numRoutes)
                .append(" of ")
                .append(maxRoutes)
                .append(" ")
                .append("<mqtt-to-mongodb-route>")
                .append(".");

        // The usage summary is logged only within the limit; when exceeding, the error log
        // replaces it.
        if (exceeding) {
            LOGGER.error("{}: You configured features that are not included in your license. " +
                    "Please acquire a license that includes the configured features or adjust your configuration.",
                    "HiveMQ Enterprise Extension for MongoDB");
        } else {
            LOGGER.info(loggingLicenseInfo.toString());
        }
    }

    @Override
    public @NotNull VoidResult validate(final @NotNull Object inputConfig) {
        // The cast runs outside validateEntity's try block, so input of another type throws
        // ClassCastException to the caller.
        return validateEntity((MongoDbExtensionConfigEntity) inputConfig);
    }
}
