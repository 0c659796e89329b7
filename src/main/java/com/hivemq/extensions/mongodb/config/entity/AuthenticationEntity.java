/*
 * JAXB mapping of the <authentication> element, which wraps a single <basic> element holding
 * credentials. Field access binds the private field directly, and the empty propOrder leaves the
 * order of child elements unconstrained.
 */
package com.hivemq.extensions.mongodb.config.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "authentication")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationEntity {

    @Nullable
    @XmlElement(name = "basic", required = true)
    private BasicAuthenticationEntity basicAuthenticationEntity;

    public @Nullable BasicAuthenticationEntity getBasicAuthenticationEntity() {
        return basicAuthenticationEntity;
    }

}
