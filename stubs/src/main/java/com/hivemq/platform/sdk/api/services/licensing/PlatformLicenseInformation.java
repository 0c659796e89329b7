/*
 * Stand-in for the broker's platform API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.platform.sdk.api.services.licensing;

import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;

import org.jetbrains.annotations.NotNull;

public interface PlatformLicenseInformation {

    @NotNull LicenseEdition getEdition();

    /**
     * @return the limits that the licence sets for this extension.
     */
    @NotNull ExtensionFeatureGates getExtensionFeatureGates();
}
