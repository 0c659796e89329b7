/*
 * Stand-in for the broker's extension API (not served by any registry): only the members that
 * this extension and the broker stand-in call.
 */
package com.hivemq.extension.sdk.api.parameter;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface ExtensionInformation {

    /**
     * @return the folder that the extension was loaded from, the one that holds conf/config.xml.
     */
    @NotNull File getExtensionHomeFolder();
}
