/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.parameter;

import org.jetbrains.annotations.NotNull;

public interface ExtensionStartOutput {

    /**
     * Refuses the start of the extension with the given reason.
     */
    void preventExtensionStartup(@NotNull String reason);
}
