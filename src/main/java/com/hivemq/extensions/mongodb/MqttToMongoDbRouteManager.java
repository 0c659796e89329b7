/*
 * Turns each configured MQTT-to-MongoDB route into a MongoInsertConsumer registered with the
 * broker's consumer service, and tears them all down again on stop. registerRoutes fills the
 * shared consumers list. stop walks that list to remove each consumer from the broker and then
 * stops every consumer, before it shuts down the retry executor and unregisters the total gauges.
 * A health callback registered after the routes reports how many consumers are held.
 */
package com.hivemq.extensions.mongodb;

import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.platform.sdk.api.services.builders.PlatformBuilders;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.health.api.HealthStatus;

import app.settings.ExtensionConfig;
import app.route.MqttToMongoDbRoute;
import hmo.wiring.ConsumerOptionsFactory;
import hmo.mongodb.MongoInsertConsumerFactory;
import hivemq.mongodb.metrics.RouteMetricsFactory;
import hivemq.mongodb.metrics.RouteMetrics;
import hivemq.mongodb.metrics.TotalMetrics;
import hmo.metrics.OutgoingMetrics;
import hmo.mongodb.MongoInsertConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttToMongoDbRouteManager {

    private final static @NotNull Logger logger = LoggerFactory.getLogger(MqttToMongoDbRouteManager.class);
    private final @NotNull ScheduledExecutorService retryExecutor;
    private final @NotNull ConsumerService consumerService;
    private final @NotNull ConsumerOptionsFactory optionsFactory;
    private final @NotNull MongoInsertConsumerFactory consumerFactory;
    private final @NotNull RouteMetricsFactory routeMetricsFactory;
    private final @NotNull TotalMetrics totalMetrics;
    private final @NotNull PlatformHealthService healthService;
    /**
     * Shared by registerRoutes, stop and the health callback; the synchronizedList wrapper guards
     * individual add and size calls.
     */
    private final @NotNull List<MongoInsertConsumer> consumers = Collections.synchronizedList(new ArrayList<>());

    @Inject
    public MqttToMongoDbRouteManager(
            @NotNull ScheduledExecutorService retryExecutor,
            @NotNull ConsumerService consumerService,
            @NotNull ConsumerOptionsFactory optionsFactory,
            @NotNull MongoInsertConsumerFactory consumerFactory,
            @NotNull RouteMetricsFactory routeMetricsFactory,
            final @Nullable OutgoingMetrics outgoingMetrics,
            final @NotNull TotalMetrics totalMetrics,
            final @NotNull PlatformHealthService healthService) {

        this.retryExecutor = retryExecutor;
        this.consumerService = consumerService;
        this.optionsFactory = optionsFactory;
        this.consumerFactory = consumerFactory;
        this.routeMetricsFactory = routeMetricsFactory;
        this.totalMetrics = totalMetrics;
        this.healthService = healthService;
    }

    public void registerRoutes(final @NotNull ExtensionConfig config) {

        for (final MqttToMongoDbRoute route : config.getRoutes()) {

            // Each route gets its own metrics keyed by its id, and these are handed to the
            // consumer factory together with the route.
            final RouteMetrics metrics = routeMetricsFactory.create(route.getId());
            final MongoInsertConsumer consumer = consumerFactory.get(route, metrics);
            // The consumer is added before it is registered, so stop can still find it if a later
            // route in the loop fails.
            this.consumers.add(consumer);
            // Topic filters become a String array; for example, filters a/# and b/+ give a
            // two-element array for the options factory.
            final ConsumerOptions consumerOptions = optionsFactory.create(route.getMqttTopicFilters().toArray(new String[0]));

            // The supplier returns the same instance on every call, so the broker delivers to the
            // object that consumers holds and stop later stops.
            consumerService.registerConsumer(route.getId(), consumerOptions, () -> consumer);

            logger.info("{}: Successfully registered consumer for <mqtt-to-mongodb-route> '{}'", "HiveMQ Enterprise Extension for MongoDB", route.getId());
        }

        // Registered once after the loop; the lambda reads consumers.size() on each health query,
        // so three routes report 3, and the status is fixed at UP.
        healthService.registerHealthCallback(() -> Map.of("configuration",
                PlatformBuilders.healthComponent()
                        .status(HealthStatus.UP)
                        .detail("mqtt-to-mongodb-routes-count", consumers.size())
                        .build()));
    }

    public void stop() {
        // All removals are started first and then awaited together, rather than one after another.
        final List<CompletableFuture<?>> completableFutures = new ArrayList<>();
        for (final MongoInsertConsumer consumer : consumers) {
            completableFutures.add(consumerService.removeConsumer(consumer.getRouteName()));
        }

        try {
            // allOf completes exceptionally if any removal fails, but whenComplete still runs, so
            // every consumer is stopped either way, and get() rethrows the failure as
            // ExecutionException.
            CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0]))
                    .whenComplete((result, throwable) -> {
                        if(throwable != null) {
                            logger.warn("{}: Remove consumers failed", "HiveMQ Enterprise Extension for MongoDB", throwable);
                        }
                        consumers.forEach(MongoInsertConsumer::stop);
                    })
                    .get();
        } catch (InterruptedException ex){
            // Restores the interrupt flag; the executor shutdown and gauge unregistration below
            // still run.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            logger.warn("{}: Stop consumers failed","HiveMQ Enterprise Extension for MongoDB", ex);
        }
        // The retry executor is shut down only after every consumer has been stopped.
        shutdownExecutor(retryExecutor, "MQTT to MongoDB retry");
        totalMetrics.unregisterGauges();
    }

    private static void shutdownExecutor(final @NotNull ExecutorService executorService, final @NotNull String name) {
        // shutdown rejects new tasks but lets queued ones finish; awaitTermination then waits up
        // to one minute, and on timeout only a warning is logged, without forcing the executor
        // down.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(1L, TimeUnit.MINUTES)) {
                logger.warn("{}: Could not stop {} executor", "HiveMQ Enterprise Extension for MongoDB", name);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("{}: Stopping {} executor interrupted", "HiveMQ Enterprise Extension for MongoDB", name, e);
        }
    }


}
