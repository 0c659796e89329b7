/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.packets.general;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface UserProperties {

    @NotNull List<@NotNull UserProperty> asList();

    /**
     * @return the value of the first user property with the given name.
     */
    @NotNull Optional<String> getFirst(@NotNull String name);
}
