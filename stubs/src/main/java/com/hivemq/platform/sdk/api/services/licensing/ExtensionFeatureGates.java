/*
 * Stand-in for the broker's platform API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.platform.sdk.api.services.licensing;

import org.jetbrains.annotations.NotNull;

public interface ExtensionFeatureGates {

    /**
     * @return the value of the feature gate with the given key, or the default when the licence
     *         has no such gate.
     */
    long getLongOrDefault(@NotNull String key, long defaultValue);
}
