/*
 * JAXB mapping of <basic> credentials: a username and a password read from child elements in any
 * order. Field access fills the private fields without setters, and the package-level adapter
 * trims both strings before they are stored.
 */
package com.hivemq.extensions.mongodb.config.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "basic")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class BasicAuthenticationEntity {

    @NotNull
    @XmlElement(name = "username", required = true)
    private String username;

    @NotNull
    @XmlElement(name = "password", required = true)
    private String password;

    public @NotNull String getUsername() {
        return username;
    }

    public @NotNull String getPassword() {
        return password;
    }

}
