/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api;

import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;

import org.jetbrains.annotations.NotNull;

/**
 * The start of an extension: the broker calls extensionStart once it loads the extension and
 * extensionStop when it unloads it.
 */
public interface ExtensionMain {

    void extensionStart(@NotNull ExtensionStartInput input, @NotNull ExtensionStartOutput output);

    void extensionStop(@NotNull ExtensionStopInput input, @NotNull ExtensionStopOutput output);
}
