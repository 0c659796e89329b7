/*
 * Logs any exception that escapes a thread at error level, with a fixed label and the thread name.
 * The throwable is passed last, so SLF4J prints its stack trace.
 */
package hivemq.mongodb.util;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(UncaughtExceptionLogger.class);

    @Override
    public void uncaughtException(final @NotNull Thread t, final @NotNull Throwable e) {
        logger.error(
                "{}: Uncaught exception in thread {}",
                "Example Bridge Plugin",
                t.getName(),
                e);
    }
}
