/*
 * Holds the lowest HiveMQ server version the extension accepts at start.
 */
package com.hivemq.extensions.mongodb;

import hmo.util.Version;

import org.jetbrains.annotations.NotNull;

public final class SupportedVersions {

    public static final @NotNull Version minimumVersion = new Version(4, 9, 0);
}
