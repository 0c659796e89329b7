/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.parameter;

import org.jetbrains.annotations.NotNull;

/**
 * What the broker tells an extension at its start.
 */
public interface ExtensionStartInput {

    @NotNull ServerInformation getServerInformation();

    @NotNull ExtensionInformation getExtensionInformation();
}
