/*
 * JAXB mapping of one <option> key/value pair inside the <internal> list.
 */
package com.hivemq.extensions.mongodb.config.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "option")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class InternalOptionEntity {

    // Both fields start initialised, so the getters return a non-null string even when <key> or
    // <value> is missing from the XML.
    @NotNull
    @XmlElement(name = "key", required = true)
    private String key = "";

    @NotNull
    @XmlElement(name = "value", required = true)
    private String value = "";

    public @NotNull String getKey() {
        return key;
    }

    public @NotNull String getValue() {
        return value;
    }
}
