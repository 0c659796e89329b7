package app.config;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Formats a list of errors into a readable error string.
 */
public final class ErrorFormatter {

    /**
     * Formats the given list of errors into a readable error string.
     */
    public static @NotNull String formatErrors(final @NotNull List<String> errors) {
        // The text starts with "of the following errors:" and reads as the end of a sentence. Each
        // error gets its own tab-indented "- " line; an empty list yields the header only.
        final StringBuilder builder = new StringBuilder();
        builder.append("of the following errors:\n");
        for (final String error : errors) {
            builder
                    .append("\t- ")
                    .append(error)
                    .append("\n");
        }
        return builder.toString();
    }
}
