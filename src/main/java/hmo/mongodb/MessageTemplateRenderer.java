/*
 * Turns an MQTT PUBLISH packet into text by filling the placeholders of a document template.
 * render asks the template which variables it uses and computes only those values from the packet.
 * It collects them in a map, which StringSubstitutor then applies to the template text. Topic,
 * response topic and single user property values are JSON-escaped so they fit inside quoted
 * strings of the template. Binary fields become UTF-8 text or Base64, and absent optional fields
 * become empty strings.
 */
package hmo.mongodb;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.packets.general.UserProperty;
import com.hivemq.extension.sdk.api.packets.publish.PayloadFormatIndicator;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

import app.route.DocumentTemplate;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.text.StringSubstitutor;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Service for rendering the PUBLISH message.
 *
 */
public class MessageTemplateRenderer {

    private static final @NotNull Base64.Encoder base64Encoder = Base64.getEncoder();

    public @NotNull String render(
            final @NotNull PublishPacket publishPacket,
            final @NotNull DocumentTemplate template) {

        // Only variables the template uses are computed, so unused fields such as the payload are
        // not decoded or encoded.
        final ImmutableSet<String> variables = template.getVariables();
        final Map<String, Object> variableMap = new HashMap<>();
        if (variables.contains("mqtt-qos")) {
            variableMap.put("mqtt-qos", publishPacket.getQos().toString());
        }
        if (variables.contains("mqtt-topic")) {
            // Values meant to sit inside JSON strings are escaped; QoS, retain, packet id and
            // timestamps are inserted as plain values.
            variableMap.put("mqtt-topic", jsonEscaped(publishPacket.getTopic()));
        }
        if (variables.contains("mqtt-payload-utf8")) {
            variableMap.put("mqtt-payload-utf8", utf8String(publishPacket.getPayload()));
        }
        if (variables.contains("mqtt-payload-base64")) {
            variableMap.put("mqtt-payload-base64", base64String(publishPacket.getPayload()));
        }
        if (variables.contains("mqtt-retain")) {
            variableMap.put("mqtt-retain", publishPacket.getRetain());
        }

        if (variables.contains("mqtt-packet-id")) {
            variableMap.put("mqtt-packet-id", publishPacket.getPacketId());
        }
        if (variables.contains("mqtt-payload-format-indicator")) {
            variableMap.put(
                    "mqtt-payload-format-indicator",
                    formatIndicatorName(publishPacket.getPayloadFormatIndicator()));
        }
        if (variables.contains("mqtt-response-topic")) {
            // An absent response topic renders as an empty string, as do absent correlation data
            // and an absent format indicator.
            variableMap.put("mqtt-response-topic", jsonEscaped(publishPacket.getResponseTopic().orElse("")));
        }
        if (variables.contains("mqtt-correlation-data-utf8")) {
            variableMap.put(
                    "mqtt-correlation-data-utf8",
                    utf8String(publishPacket.getCorrelationData()));
        }
        if (variables.contains("mqtt-correlation-data-base64")) {
            variableMap.put(
                    "mqtt-correlation-data-base64",
                    base64String(publishPacket.getCorrelationData()));
        }

        if (variables.contains("timestamp-ms")) {
            variableMap.put("timestamp-ms", publishPacket.getTimestamp());
        }
        if (variables.contains("timestamp-iso-8601")) {
            // Instant's text form is ISO-8601 in UTC; for example, 1000 ms becomes
            // 1970-01-01T00:00:01Z.
            variableMap.put("timestamp-iso-8601", Instant.ofEpochMilli(publishPacket.getTimestamp()));
        }

        if (variables.contains("mqtt-user-properties-json")) {
            variableMap.put(
                    "mqtt-user-properties-json",
                    userPropertiesJson(publishPacket.getUserProperties().asList()));
        }

        // Variables of the form mqtt-user-properties$name pick the first value of the user
        // property called name, such as unit for mqtt-user-properties$unit; a missing property
        // gives an empty string.
        for (String variable : variables) {
            if (!variable.startsWith("mqtt-user-properties$")) {
                continue;
            }
            String userPropertyName = variable.substring("mqtt-user-properties$".length());
            variableMap.put(
                    variable,
                    jsonEscaped(publishPacket.getUserProperties().getFirst(userPropertyName).orElse("")));
        }

        // variable interpolation, where the values are inserted as they are and not interpolated again
        final StringSubstitutor substitutor = new StringSubstitutor(variableMap);
        // Without this, a payload or property value that itself contains ${...} would be
        // substituted again.
        substitutor.setDisableSubstitutionInValues(true);
        return substitutor.replace(template.getTemplate());
    }

    /**
     * Escapes a text for its place inside a JSON string of the template, such as {@code "${mqtt-topic}"}.
     */
    private static @NotNull String jsonEscaped(final @NotNull String value) {
        // JSONObject.quote wraps the escaped text in double quotes, which are then cut off: a"b
        // becomes "a\"b" and then a\"b.
        final String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    private @NotNull String utf8String(@NotNull Optional<ByteBuffer> payload) {
        return payload.map(b -> new String(toBytes(b), StandardCharsets.UTF_8)).orElse("");
    }

    private @NotNull String base64String(@NotNull Optional<ByteBuffer> payload) {
        return payload.map(b -> base64Encoder.encodeToString(toBytes(b))).orElse("");
    }

    private @NotNull String formatIndicatorName(
            final @NotNull Optional<PayloadFormatIndicator> payloadFormatIndicator) {
        return payloadFormatIndicator.map(PayloadFormatIndicator::name).orElse("");
    }

    public static byte @NotNull [] toBytes(final @NotNull ByteBuffer byteBuffer) {
        // Reads the whole buffer from index 0 to its limit through a read-only view, so the
        // caller's buffer position is left unchanged.
        final var readonly = byteBuffer.asReadOnlyBuffer().rewind();
        final var bytes = new byte[readonly.remaining()];
        readonly.get(bytes);
        return bytes;
    }

    private @NotNull static String userPropertiesJson(
            final @NotNull List<@NotNull UserProperty> userProperties) {
        // Each property becomes an object with name and value, such as [{"name":"k","value":"v"}];
        // properties with the same name stay as separate entries.
        if (userProperties.isEmpty()) {
            return "[]";
        }

        final StringBuilder json = new StringBuilder();
        final JSONWriter writer = new JSONWriter(json);
        writer.array();
        for (UserProperty property : userProperties) {
            writer.object();
            writer.key("name").value(property.getName());
            writer.key("value").value(property.getValue());
            writer.endObject();
        }
        writer.endArray();
        return json.toString();
    }
}
