package hmo.license;

import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;

import org.jetbrains.annotations.NotNull;

public final class FeatureGates {

    /**
     * The feature gate keys to be used in the extension to generically support feature gates for the extension manifest.
     * The default value will be used when no feature gate could be found in the manifest.
     */
    public enum FeatureGate {
        MQTT_TO_MONGODB_ROUTES("24be168927e7184597c0f91018da017c", 1);

        private final @NotNull String key;
        private final long defaultValue;

        FeatureGate(final @NotNull String key, final long defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /**
         * Resolves the feature gate value from the manifest by key with a given default value.
         *
         * @param licenseInformation to resolve the feature from
         * @return the feature gate
         */
        public long resolve(final @NotNull PlatformLicenseInformation licenseInformation) {
            return licenseInformation.getExtensionFeatureGates().getLongOrDefault(key, defaultValue);
        }
    }
}
