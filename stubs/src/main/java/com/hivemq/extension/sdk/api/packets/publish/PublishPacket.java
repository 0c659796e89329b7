/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.packets.publish;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface PublishPacket {

    @NotNull Qos getQos();

    @NotNull String getTopic();

    @NotNull Optional<ByteBuffer> getPayload();

    boolean getRetain();

    int getPacketId();

    @NotNull Optional<PayloadFormatIndicator> getPayloadFormatIndicator();

    @NotNull Optional<String> getResponseTopic();

    @NotNull Optional<ByteBuffer> getCorrelationData();

    /**
     * @return when the broker received the message, in milliseconds since the epoch.
     */
    long getTimestamp();

    @NotNull UserProperties getUserProperties();
}
