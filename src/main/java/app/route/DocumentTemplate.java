/*
 * Pairs a document template text with the set of placeholder names found in it; the transformer
 * fills it using the pattern and built-in names declared here.
 */
package app.route;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the document template from disk and the list of variables to be replaced.
 */
public class DocumentTemplate {

    /**
     * Lazy match: in ${a} and ${b} it yields a and b separately rather than one match spanning
     * both.
     */
    public static final @NotNull Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{(.*?)}");
    /**
     * Placeholder names accepted as they are; the transformer also accepts names with the
     * mqtt-user-properties$ prefix.
     */
    public static final @NotNull Set<String> BUILT_IN_VARIABLES =
            ImmutableSet.of("mqtt-qos",
                    "mqtt-topic",
                    "mqtt-payload-utf8",
                    "mqtt-payload-base64",
                    "mqtt-retain",
                    "mqtt-packet-id",
                    "mqtt-payload-format-indicator",
                    "mqtt-response-topic",
                    "mqtt-correlation-data-utf8",
                    "mqtt-correlation-data-base64",
                    "mqtt-user-properties-json",
                    "timestamp-ms",
                    "timestamp-iso-8601");

    private final @NotNull ImmutableSet<String> variables;
    private final @NotNull String template;

    public DocumentTemplate(final @NotNull String template, final @NotNull ImmutableSet<String> variables) {
        this.template = template;
        this.variables = variables;
    }

    public @NotNull ImmutableSet<String> getVariables() {
        return variables;
    }

    public @NotNull String getTemplate() {
        return template;
    }
}
