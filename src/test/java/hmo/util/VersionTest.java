/*
 * Parses broker versions from a start input and compares them with the supported minimum. Two-part
 * versions and a -SNAPSHOT suffix parse, the minimum lies above 4.8.99 and at or below
 * 4.9.0-SNAPSHOT, and a version without numbers is refused.
 */
package hmo.util;

import com.hivemq.extensions.mongodb.SupportedVersions;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Broker.startInput;

class VersionTest {

    @Test
    void parsesBrokerVersions_andComparesAtTheMinimum() {
        for (final String supported : new String[]{"4.9.0", "4.9.1", "4.10.0", "4.28.1", "5.0", "4.9.0-SNAPSHOT"}) {
            assertTrue(version(supported).isAtLeast(SupportedVersions.minimumVersion), supported);
        }
        for (final String old : new String[]{"4.8.99", "3.99.99", "4.8"}) {
            assertFalse(version(old).isAtLeast(SupportedVersions.minimumVersion), old);
        }
        // A version without any numbers cannot be parsed and throws instead of comparing.
        assertThrows(IllegalArgumentException.class, () -> version("latest"));
    }

    private static Version version(final String version) {
        // Only the version string varies between calls; the folder passed along is the working
        // directory.
        return Version.of(startInput(version, new File(".")));
    }
}
