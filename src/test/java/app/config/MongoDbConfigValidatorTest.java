package app.config;

import com.hivemq.commons.result.VoidResult;
import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;
import com.hivemq.extensions.mongodb.config.entity.MongoDbExtensionConfigEntity;
import com.hivemq.platform.sdk.api.services.licensing.ExtensionFeatureGates;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInLicenseService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.Fixtures.config;
import static testsupport.Fixtures.entity;
import static testsupport.Fixtures.route;

class MongoDbConfigValidatorTest {

    private static final String DISABLED = "<enabled>false</enabled>";

    @TempDir
    @NotNull Path home;

    @Test
    void validate_listsAllRouteErrorsTogether_disabledRoutesIncluded() throws Exception {
        final Path existing = Files.writeString(home.resolve("existing.json"), "{}");
        final String tooLongAndInvalid = "#/" + "a".repeat(65534);
        final MongoDbExtensionConfigEntity entity = entity(config("<mongodbs/><mqtt-to-mongodb-routes>" +
                route("r1", "m", "existing.json", DISABLED, "a/#/b", "a+", "+a/b", "$share/g/a", "", "ok/+/#") +
                route("r2", "m", existing.toString(), DISABLED, tooLongAndInvalid, "€".repeat(21846)) +
                route("r3", "m", "missing.json", DISABLED, "a/b") + "</mqtt-to-mongodb-routes>"));
        entity.getMqttToMongoDbRouteEntities().get(2).getMqttTopicFilters().add("a\u0000b");

        final VoidResult result = validator(new StandInLicenseService().getLicenseInformation()).validate(entity);

        assertEquals(ErrorFormatter.formatErrors(List.of(
                "No <mqtt-to-mongodb-route> is enabled.",
                "<mqtt-to-mongodb-route> 'r1' has an invalid MQTT topic filter 'a/#/b'.",
                "<mqtt-to-mongodb-route> 'r1' has an invalid MQTT topic filter 'a+'.",
                "<mqtt-to-mongodb-route> 'r1' has an invalid MQTT topic filter '+a/b'.",
                "<mqtt-to-mongodb-route> 'r1' has an invalid MQTT topic filter '$share/g/a'.",
                "<mqtt-to-mongodb-route> 'r1' has an invalid MQTT topic filter ''.",
                "<mqtt-to-mongodb-route> 'r2' has an MQTT topic filter that is too long. It must not be longer than " +
                        "65535 characters, but it has 65536 characters.",
                "<mqtt-to-mongodb-route> 'r2' has an invalid MQTT topic filter '" + tooLongAndInvalid + "'.",
                "<mqtt-to-mongodb-route> 'r2' has an MQTT topic filter that is too long. It must not be longer than " +
                        "65535 characters, but it has 65538 characters.",
                "<mqtt-to-mongodb-route> 'r3' has an invalid MQTT topic filter 'a\u0000b'.",
                "The <document-template> '" + home.resolve("missing.json").toAbsolutePath() +
                        "' of <mqtt-to-mongodb-route> 'r3' does not exist.")), result.getMessage());
    }

    @Test
    void licenseLimit_countsOnlyEnabledRoutes_againstTheGateFromTheLicense() {
        final MongoDbExtensionConfigEntity entity = entity(config("<mongodbs/><mqtt-to-mongodb-routes>" +
                route("r1", "m", "t", "", "a") + route("r2", "m", "t", "", "b") + route("r3", "m", "t", DISABLED, "c") +
                "</mqtt-to-mongodb-routes>"));
        final List<String> errors = new ArrayList<>();
        MongoDbConfigValidator.checkLicenseLimit(entity, errors, license(2));
        assertEquals(List.of(), errors);

        MongoDbConfigValidator.checkLicenseLimit(entity, errors, license(1));
        assertEquals(List.of("Exceeded HiveMQ license limit: Configured 2 <mqtt-to-mongodb-route>, maximum is 1."), errors);
    }

    private @NotNull MongoDbConfigValidator validator(final @NotNull PlatformLicenseInformation license) {
        return new MongoDbConfigValidator(home, license);
    }

    /**
     * Licence information known only to the tests, with the given route gate.
     */
    private static @NotNull PlatformLicenseInformation license(final long routes) {
        return new PlatformLicenseInformation() {
            @Override
            public @NotNull LicenseEdition getEdition() {
                return LicenseEdition.STARTER;
            }

            @Override
            public @NotNull ExtensionFeatureGates getExtensionFeatureGates() {
                return (key, defaultValue) -> key.equals("24be168927e7184597c0f91018da017c") ? routes : defaultValue;
            }
        };
    }
}
