/*
 * Stand-in for the broker's licence service. It always answers the STARTER edition with no feature
 * gates, so every gate takes its default; nothing here can raise a limit.
 */
package standin;

import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;
import com.hivemq.platform.sdk.api.services.licensing.ExtensionFeatureGates;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseService;

import org.jetbrains.annotations.NotNull;

public final class StandInLicenseService implements PlatformLicenseService {

    @Override
    public @NotNull PlatformLicenseInformation getLicenseInformation() {
        return new PlatformLicenseInformation() {
            @Override
            public @NotNull LicenseEdition getEdition() {
                return LicenseEdition.STARTER;
            }

            @Override
            public @NotNull ExtensionFeatureGates getExtensionFeatureGates() {
                return (key, defaultValue) -> defaultValue;
            }
        };
    }
}
