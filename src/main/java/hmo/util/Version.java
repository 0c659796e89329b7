package hmo.util;

import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A broker version as major, minor and patch number.
 */
public final class Version {

    /**
     * The leading numbers of a version string: "4.28.1" and "4.9.0-SNAPSHOT" both match; a missing
     * patch number counts as 0.
     */
    private static final @NotNull Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    private final int major;
    private final int minor;
    private final int patch;

    public Version(final int major, final int minor, final int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Reads the version of the broker that starts the extension. A version string without leading
     * numbers throws IllegalArgumentException.
     */
    public static @NotNull Version of(final @NotNull ExtensionStartInput input) {
        final String version = input.getServerInformation().getVersion();
        final Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Unknown HiveMQ version '" + version + "'.");
        }
        return new Version(Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0);
    }

    public boolean isAtLeast(final @NotNull Version other) {
        if (major != other.major) {
            return major > other.major;
        }
        if (minor != other.minor) {
            return minor > other.minor;
        }
        return patch >= other.patch;
    }
}
