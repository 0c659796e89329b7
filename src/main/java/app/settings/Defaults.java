/*
 * Default option values used by the option classes when a key is missing or cannot be parsed.
 */
package app.settings;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

/**
 * Contains the default values, used when they are not configured.
 */
public final class Defaults {
    public static final @NotNull Duration COUNT_REFRESH_PERIOD = Duration.ofMinutes(1);
    public static final @NotNull Duration INSERT_THRESHOLD_DURATION = Duration.ofMillis(50);
    public static final @NotNull Duration QUERY_TIMEOUT = Duration.ofSeconds(10);
    public static final @NotNull Duration SERVER_SELECTION_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Read once when the class is initialised, so later changes to the available processors do not
     * change RETRY_THREAD_COUNT.
     */
    private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();

    public static final int RETRY_THREAD_COUNT = AVAILABLE_PROCESSORS;

    public static final @NotNull Duration INITIAL_MAX_RESEND_DELAY = Duration.ofMillis(200);
    public static final @NotNull Duration FINAL_MAX_RESEND_DELAY = Duration.ofSeconds(20);


}
