/*
 * Stand-in for the broker maker's commons library (not served by any registry), written from
 * the calls of this extension: only the members that it calls.
 */
package com.hivemq.commons.result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of a step that yields no value: a message and an optional cause on failure.
 */
public final class VoidResult {

    private static final @NotNull VoidResult SUCCESS = new VoidResult(null, null);

    private final @Nullable String message;
    private final @Nullable Throwable cause;

    private VoidResult(final @Nullable String message, final @Nullable Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    public static @NotNull VoidResult success() {
        return SUCCESS;
    }

    public static @NotNull VoidResult failure(final @NotNull String message) {
        return new VoidResult(message, null);
    }

    public static @NotNull VoidResult failure(final @NotNull String message, final @Nullable Throwable cause) {
        return new VoidResult(message, cause);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public @Nullable String getMessage() {
        return message;
    }

    public @Nullable Throwable getCause() {
        return cause;
    }
}
