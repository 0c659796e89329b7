/*
 * Part of the broker stand-in: a PUBLISH packet read from one line of JSON.
 */
package standin;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;
import com.hivemq.extension.sdk.api.packets.general.UserProperty;
import com.hivemq.extension.sdk.api.packets.publish.PayloadFormatIndicator;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class Publish implements PublishPacket, UserProperties {

    private record Property(@NotNull String getName, @NotNull String getValue) implements UserProperty {
    }

    private final @NotNull JSONObject json;
    private final int packetId;
    private final long timestamp;
    private final @NotNull List<@NotNull UserProperty> userProperties;

    /**
     * Reads a PUBLISH from a JSON object: "topic"; optional "qos" (0 to 2, default 0), "payload",
     * "retain", "userProperties" (an object, read in the order of its names), "responseTopic",
     * "correlationData" and "payloadFormatIndicator" (UNSPECIFIED or UTF_8).
     */
    public Publish(final @NotNull String jsonLine, final int packetId, final long timestamp) {
        this.json = new JSONObject(jsonLine);
        json.getString("topic");
        this.packetId = packetId;
        this.timestamp = timestamp;
        final JSONObject properties = json.optJSONObject("userProperties", new JSONObject());
        // User properties come from JSON object names, so this stub cannot hold two properties
        // with the same name, which MQTT 5 allows. They are also sorted by name here rather than
        // kept in the order they arrived, as a real PUBLISH keeps them.
        this.userProperties = properties.keySet().stream()
                .sorted()
                .map(name -> (UserProperty) new Property(name, properties.getString(name)))
                .toList();
    }

    @Override
    public @NotNull Qos getQos() {
        return Qos.values()[json.optInt("qos", 0)];
    }

    @Override
    public @NotNull String getTopic() {
        return json.getString("topic");
    }

    @Override
    public @NotNull Optional<ByteBuffer> getPayload() {
        return bytes("payload");
    }

    @Override
    public boolean getRetain() {
        return json.optBoolean("retain", false);
    }

    @Override
    public int getPacketId() {
        return packetId;
    }

    @Override
    public @NotNull Optional<PayloadFormatIndicator> getPayloadFormatIndicator() {
        return Optional.ofNullable(json.optEnum(PayloadFormatIndicator.class, "payloadFormatIndicator"));
    }

    @Override
    public @NotNull Optional<String> getResponseTopic() {
        return Optional.ofNullable(string("responseTopic"));
    }

    @Override
    public @NotNull Optional<ByteBuffer> getCorrelationData() {
        return bytes("correlationData");
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public @NotNull UserProperties getUserProperties() {
        return this;
    }

    @Override
    public @NotNull List<@NotNull UserProperty> asList() {
        return userProperties;
    }

    @Override
    public @NotNull Optional<String> getFirst(final @NotNull String name) {
        return userProperties.stream().filter(p -> p.getName().equals(name)).map(UserProperty::getValue).findFirst();
    }

    private @Nullable String string(final @NotNull String key) {
        return json.has(key) ? json.getString(key) : null;
    }

    private @NotNull Optional<ByteBuffer> bytes(final @NotNull String key) {
        // Payload and correlation data can only be text, encoded as UTF-8 from a JSON string,
        // whereas a real PUBLISH carries arbitrary bytes.
        return Optional.ofNullable(string(key)).map(s -> ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer());
    }
}
