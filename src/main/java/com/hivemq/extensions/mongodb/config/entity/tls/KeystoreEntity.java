/*
 * Binds the keystore element of a TLS configuration: the keystore path, its password and the
 * private key password. Access type NONE limits binding to the three annotated fields. The path is
 * the only value that can be replaced after loading, and toString hides both passwords.
 */
package com.hivemq.extensions.mongodb.config.entity.tls;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "keystore")
@XmlAccessorType(XmlAccessType.NONE)
public class KeystoreEntity {

    @XmlElement(name = "path", required = true)
    private @NotNull String path;

    @XmlElement(name = "private-key-password", required = true)
    private @NotNull String privateKeyPassword;

    /**
     * The XML element is named password, but the field and getPassword refer to the keystore
     * password, not the private key password.
     */
    @XmlElement(name = "password", required = true)
    private @NotNull String keystorePassword;

    public @NotNull
    String getPath() {
        return path;
    }

    public @NotNull
    String getPassword() {
        return keystorePassword;
    }

    public @NotNull
    String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    /**
     * This is the only mutator, which lets callers swap the loaded path for another one after
     * unmarshalling.
     */
    public void setPath(final @NotNull String path) {
        this.path = path;
    }

    @Override
    public @NotNull
    String toString(){
        // Prints the path but puts fixed asterisks in place of both password values, so logging
        // the entity does not show them.
        return "KeystoreEntity{path='"+path+"'password=***'private-key-password***'}";
    }
}
