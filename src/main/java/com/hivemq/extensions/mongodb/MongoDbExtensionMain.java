/*
 * Entry point that HiveMQ calls to start and stop the MongoDB extension. On start it refuses
 * servers older than SupportedVersions.minimumVersion and loads conf/config.xml against the
 * bundled schema. It then wires a MqttToMongoDbRouteManager from the parsed options and the
 * platform services, and has it register one consumer per configured route. Any failure during
 * start becomes a preventExtensionStartup call with a reason. The manager built on start is the
 * only state that extensionStop uses.
 */
package com.hivemq.extensions.mongodb;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.commons.configuration.service.ConfigurationService;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extensions.mongodb.config.entity.MongoDbExtensionConfigEntity;
import com.hivemq.platform.sdk.api.services.PlatformServices;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseService;

import app.settings.ExtensionConfig;
import app.settings.LogRateLimitSettings;
import app.config.MongoDbConfigTransformer;
import app.config.MongoDbConfigValidator;
import hmo.wiring.ComponentBuilder;
import hmo.wiring.ConsumerOptionsFactory;
import hmo.util.Version;

import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbExtensionMain implements ExtensionMain {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(MongoDbExtensionMain.class);

    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull ConsumerService consumerService;
    private final @NotNull PlatformLicenseService platformLicenseService;
    private final @NotNull PlatformHealthService platformHealthService;

    /**
     * Set only once the component graph is built in extensionStart, and stays null if start
     * returned early or threw before that point.
     */
    private @Nullable MqttToMongoDbRouteManager routeManager;

    /**
     * Production constructor: it takes the services from the static accessors, while the
     * package-private constructor below lets tests pass their own instances.
     */
    public MongoDbExtensionMain() {
        this(Services.metricRegistry(),
                EnterpriseServices.consumerService(),
                PlatformServices.platformLicenseService(),
                PlatformServices.platformHealthService());
    }

    @VisibleForTesting
    MongoDbExtensionMain(
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ConsumerService consumerService,
            final @NotNull PlatformLicenseService platformLicenseService,
            final @NotNull PlatformHealthService platformHealthService) {

        this.metricRegistry = metricRegistry;
        this.consumerService = consumerService;
        this.platformLicenseService = platformLicenseService;
        this.platformHealthService = platformHealthService;
    }

    @Override
    public void extensionStart(
            final @NotNull ExtensionStartInput input,
            final @NotNull ExtensionStartOutput output) {

        try {
            final Version version = Version.of(input);
            // Example: on a 4.8.x server this check fails, and the extension is refused before any
            // configuration is read.
            if (!version.isAtLeast(SupportedVersions.minimumVersion)) {
                logger.warn("{}: Insufficient HiveMQ server version '{}'. Only versions greater than 4.9.0 are supported.", "HiveMQ Enterprise Extension for MongoDB",
                        input.getServerInformation().getVersion());
                output.preventExtensionStartup("Unsupported HiveMQ version.");
                return;
            }

            final ConfigurationService<ExtensionConfig> service =
                    createConfigurationService(input.getExtensionInformation().getExtensionHomeFolder().toPath());

            final ExtensionConfig config;
            try {
                // Blocks until the configuration service finishes loading; a load failure arrives
                // wrapped in ExecutionException, and its cause's message becomes the refusal
                // reason.
                config = service.start().get();
            } catch (final ExecutionException e) {
                output.preventExtensionStartup(e.getCause().getMessage());
                return;
            }

            // the options are bound once under their base type and once under their own type
            routeManager = ComponentBuilder.builder()
                    .with((LogRateLimitSettings) config.getOptions())
                    .with(config.getOptions())
                    .with(consumerService)
                    .with(new ConsumerOptionsFactory())
                    .with(metricRegistry)
                    .with(platformHealthService)
                    .build()
                    .build();
            // Routes are registered only after the manager is assigned, so if registration throws,
            // startup is still refused but extensionStop can clean up whatever was registered.
            routeManager.registerRoutes(config);
        } catch (final Throwable ex) {
            // Catching Throwable makes any error a startup refusal instead of letting it propagate
            // out of extensionStart, including an interrupt while waiting for the configuration or
            // a missing schema resource.
            logger.error("{}: Exception thrown at extension start: ", "HiveMQ Enterprise Extension for MongoDB", ex);
            output.preventExtensionStartup(
                    "Not able to start HiveMQ Enterprise Extension for MongoDB, reason: " + ex.getMessage());
        }
    }

    @Override
    public void extensionStop(
            final @NotNull ExtensionStopInput input,
            final @NotNull ExtensionStopOutput output) {

        // Null when start failed before the manager was built or never ran; in that case nothing
        // was registered and there is nothing to stop.
        if (routeManager != null) {
            routeManager.stop();
        }
    }

    private @NotNull ConfigurationService<ExtensionConfig> createConfigurationService(
            final @NotNull Path extensionHome) {

        // The schema is read from the root of the extension's classpath; if it is absent,
        // requireNonNull throws, and the catch-all in extensionStart turns that into a startup
        // refusal.
        final URL schemaURL = Objects.requireNonNull(MongoDbExtensionMain.class.getResource("/config.xsd"));

        // Paths resolve against the extension home folder, e.g. <home>/conf/config.xml, and the
        // validator receives the license information fetched at the moment this service is
        // created.
        return ConfigurationService.builder(MongoDbExtensionConfigEntity.class, ExtensionConfig.class)
                .name("HiveMQ Enterprise Extension for MongoDB")
                .configPath(extensionHome.resolve("conf/config.xml"))
                .schemaURL(schemaURL)
                .transformer(new MongoDbConfigTransformer(extensionHome))
                .validator(new MongoDbConfigValidator(extensionHome, platformLicenseService.getLicenseInformation()))
                .build();
    }

}
