/*
 * JAXB mapping of one <mongodb> entry: a required id, an optional <connection> element, an
 * optional <connection-string> and optional TLS settings. Fields are bound directly and child
 * elements may appear in any order.
 */
package com.hivemq.extensions.mongodb.config.entity;

import com.hivemq.extensions.mongodb.config.entity.tls.TlsEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "mongodb")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class MongoDbEntity {

    @NotNull
    @XmlElement(name = "id", required = true)
    private String id;

    @Nullable
    @XmlElement(name = "connection")
    private ConnectionEntity connectionEntity;

    @Nullable
    @XmlElement(name = "connection-string")
    private String connectionString;

    // XmlElementRef takes the element name from the TLS type's own XmlRootElement rather than
    // naming it here.
    @Nullable
    @XmlElementRef
    private TlsEntity tlsEntity;

    public @NotNull String getId() {
        return id;
    }

    public @Nullable ConnectionEntity getConnectionEntity() {
        return connectionEntity;
    }

    public @Nullable String getConnectionString() {
        return connectionString;
    }

    public @Nullable TlsEntity getTlsEntity() {
        return tlsEntity;
    }

}
