package app.settings;

import com.google.common.collect.ImmutableMap;

import java.time.Duration;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads configuration options from key-value pairs and provides defaults for unspecified values.
 */
public final class OptionReader {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(OptionReader.class);

    private final @NotNull ImmutableMap<String, String> options;

    /**
     * Lookups are exact key matches against this map.
     */
    public OptionReader(final @NotNull ImmutableMap<String, String> options) {
        this.options = options;
    }

    /**
     * Gets an integer with the given key.
     *
     * @param key          the key of the option.
     * @param defaultValue if there is no value with the key.
     * @return the value of the option if the value exists and it can be parsed as a integer, else the default value.
     */
    public int getInt(final @NotNull String key, final int defaultValue) {
        // Values outside the int range, such as "3000000000", fail to parse and yield the default.
        return read(key, Integer::parseInt, defaultValue);
    }

    /**
     * Gets a long with the given key.
     *
     * @param key          the key of the option.
     * @param defaultValue if there is no value with the key.
     * @return the value of the option if the value exists and it can be parsed as a long, else the default value.
     */
    public long getLong(final @NotNull String key, final long defaultValue) {
        return read(key, Long::parseLong, defaultValue);
    }

    /**
     * Gets a duration with the given key.
     *
     * @param key          the key of the option.
     * @param defaultValue if there is no value with the key.
     * @return the value of the option if the value exists and it can be parsed as a duration, else the default value.
     */
    public @NotNull Duration getDuration(final @NotNull String key, final @NotNull Duration defaultValue) {
        // The value is a plain count of milliseconds: "1500" gives 1.5 seconds, while ISO-8601
        // text such as "PT1S" fails to parse and yields the default.
        return read(key, s -> Duration.ofMillis(Long.parseLong(s)), defaultValue);
    }

    /**
     * Never throws on bad input: an absent key or any exception from the parser yields the
     * default.
     */
    private <T> @Nullable T read(
            final @NotNull String key,
            final @NotNull Function<String, T> parser,
            final @Nullable T defaultValue) {
        final var value = options.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return parser.apply(value);
        } catch (final Exception e) {
            // Parse failures are logged at debug level only, so at normal log levels a malformed
            // value quietly becomes the default.
            LOGGER.debug(
                    "{}: Illegal format for internal configuration {} using default value {}",
                    "HiveMQ Enterprise Extension for MongoDB",
                    key,
                    defaultValue,
                    e);
            return defaultValue;
        }
    }
}
