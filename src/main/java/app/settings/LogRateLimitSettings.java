/*
 * Reads the log rate limit options in its constructor, so each subclass gets them from the same
 * OptionReader it passes to super.
 */
package app.settings;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

/**
 * Defines settings on how often warnings are logged.
 */
public abstract class LogRateLimitSettings {

    private final long countPerMessage;
    private final @NotNull Duration countRefreshPeriod;

    public LogRateLimitSettings(final @NotNull OptionReader optionReader) {
        // Default 5 per message and, via Defaults, a one minute refresh period.
        countPerMessage = optionReader.getLong("log-rate-limit.count-per-message", 5L);
        countRefreshPeriod = optionReader.getDuration("log-rate-limit.count-refresh-period", Defaults.COUNT_REFRESH_PERIOD);
    }

    public long getCountPerMessage() {
        return countPerMessage;
    }

    public @NotNull Duration getCountRefreshPeriod() {
        return countRefreshPeriod;
    }
}
