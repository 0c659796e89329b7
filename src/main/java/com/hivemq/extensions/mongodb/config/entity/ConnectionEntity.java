/*
 * JAXB mapping of a <connection> element that gives host, port and optional authentication for a
 * MongoDB server.
 */
package com.hivemq.extensions.mongodb.config.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "connection")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectionEntity {

    @NotNull
    @XmlElement(name = "host", required = true)
    private String host;

    // A missing <port> leaves this primitive at 0 rather than null.
    @XmlElement(name = "port", required = true)
    private int port;

    // Null when the XML has no <authentication> element, so callers must handle that case.
    @Nullable
    @XmlElement(name = "authentication")
    private AuthenticationEntity authenticationEntity;

    public @NotNull String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public @Nullable AuthenticationEntity getAuthenticationEntity() {
        return authenticationEntity;
    }

}
