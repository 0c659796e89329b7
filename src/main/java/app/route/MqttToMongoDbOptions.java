/*
 * Reads the insert batching, timeout and retry options from an OptionReader once, at construction,
 * falling back to Defaults or to literal values when a key is absent or unparsable. The log rate
 * limit options come from the superclass constructor, which runs first on the same reader.
 */
package app.route;

import app.settings.Defaults;
import app.settings.LogRateLimitSettings;
import app.settings.OptionReader;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configures performance and retry options for the extension.
 */
public final class MqttToMongoDbOptions extends LogRateLimitSettings {

    /**
     * Read as milliseconds by OptionReader.getDuration, e.g. the value 250 becomes 250 ms; default
     * 50 ms.
     */
    private final @NotNull Duration insertThresholdDuration;
    private final int insertThresholdElements;
    private final int insertQueueCapacity;
    private final @NotNull Duration queryTimeout;
    private final @NotNull Duration serverSelectionTimeout;

    private final int retryThreadCount;
    private final @NotNull Duration initialMaxResendDelay;
    private final @NotNull Duration finalMaxResendDelay;

    public MqttToMongoDbOptions(final @NotNull OptionReader optionReader) {
        super(optionReader);

        insertThresholdDuration = optionReader.getDuration(
                "mqtt-to-mongodb.insert.threshold-duration", Defaults.INSERT_THRESHOLD_DURATION);
        // Defaults are given inline here rather than in Defaults: 50 elements and a queue capacity
        // of 1024.
        insertThresholdElements = optionReader.getInt("mqtt-to-mongodb.insert.threshold-elements", 50);
        insertQueueCapacity = optionReader.getInt("mqtt-to-mongodb.insert.queue-capacity", 1024);

        queryTimeout = optionReader.getDuration("mqtt-to-mongodb.query-timeout", Defaults.QUERY_TIMEOUT);
        serverSelectionTimeout = optionReader.getDuration("mqtt-to-mongodb.server-selection-timeout", Defaults.SERVER_SELECTION_TIMEOUT);

        // Defaults to the processor count seen when Defaults was loaded.
        retryThreadCount = optionReader.getInt("mqtt-to-mongodb.retry.thread.count", Defaults.RETRY_THREAD_COUNT);
        // Without configuration the resend delays default to 200 ms initially and 20 s finally.
        initialMaxResendDelay = optionReader.getDuration("mqtt-to-mongodb.initial-max-resend-delay", Defaults.INITIAL_MAX_RESEND_DELAY);
        finalMaxResendDelay = optionReader.getDuration("mqtt-to-mongodb.final-max-resend-delay", Defaults.FINAL_MAX_RESEND_DELAY);
    }

    public @NotNull Duration getInsertThresholdDuration() {
        return insertThresholdDuration;
    }

    public int getInsertThresholdElements() {
        return insertThresholdElements;
    }

    public int getInsertQueueCapacity() {
        return insertQueueCapacity;
    }

    public @NotNull Duration getQueryTimeout() {
        return queryTimeout;
    }

    public @NotNull Duration getServerSelectionTimeout() { return serverSelectionTimeout; }

    public int getRetryThreadCount() {
        return retryThreadCount;
    }

    public @NotNull Duration getInitialMaxResendDelay() {
        return initialMaxResendDelay;
    }

    public @NotNull Duration getFinalMaxResendDelay() {
        return finalMaxResendDelay;
    }

    /**
     * Equality covers only the insert threshold duration, threshold elements, queue capacity and
     * query timeout; the other options and the inherited log settings are not compared.
     */
    @Override
    public boolean equals(final @Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MqttToMongoDbOptions that = (MqttToMongoDbOptions) o;
        return insertThresholdElements == that.insertThresholdElements &&
                insertQueueCapacity == that.insertQueueCapacity &&
                insertThresholdDuration.equals(that.insertThresholdDuration) &&
                queryTimeout.equals(that.queryTimeout);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, combined with the multiplier 31, so equal objects
        // hash equally.
        int result = insertThresholdDuration.hashCode();
        result = 31 * result + insertThresholdElements;
        result = 31 * result + insertQueueCapacity;
        result = 31 * result + queryTimeout.hashCode();
        return result;
    }
}
