/*
 * XmlAdapter that strips leading and trailing whitespace in both directions and passes null
 * through; for example, " localhost " becomes "localhost".
 */
package com.hivemq.extensions.mongodb.config.entity;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.Nullable;

public final class StringTrimXmlAdapter extends XmlAdapter<String, String> {

    @Override
    public @Nullable String unmarshal(final @Nullable String str) {
        return str != null ? str.trim() : null;
    }

    @Override
    public @Nullable String marshal(final @Nullable String str) {
        return str != null ? str.trim() : null;
    }
}
