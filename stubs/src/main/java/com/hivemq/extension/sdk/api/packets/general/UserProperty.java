/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.packets.general;

import org.jetbrains.annotations.NotNull;

public interface UserProperty {

    @NotNull String getName();

    @NotNull String getValue();
}
