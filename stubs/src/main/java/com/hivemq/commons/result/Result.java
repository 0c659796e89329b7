/*
 * Stand-in for the broker maker's commons library (not served by any registry), written from
 * the calls of this extension: only the members that it calls.
 */
package com.hivemq.commons.result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of a step that yields a value: the value on success, a message and an optional
 * cause on failure.
 */
public final class Result<T> {

    private final @Nullable T value;
    private final @Nullable String message;
    private final @Nullable Throwable cause;

    private Result(final @Nullable T value, final @Nullable String message, final @Nullable Throwable cause) {
        this.value = value;
        this.message = message;
        this.cause = cause;
    }

    public static <T> @NotNull Result<T> success(final @NotNull T value) {
        return new Result<>(value, null, null);
    }

    public static <T> @NotNull Result<T> failure(final @NotNull String message) {
        return new Result<>(null, message, null);
    }

    public static <T> @NotNull Result<T> failure(final @NotNull String message, final @Nullable Throwable cause) {
        return new Result<>(null, message, cause);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public @Nullable T getValue() {
        return value;
    }

    public @Nullable String getMessage() {
        return message;
    }

    public @Nullable Throwable getCause() {
        return cause;
    }
}
