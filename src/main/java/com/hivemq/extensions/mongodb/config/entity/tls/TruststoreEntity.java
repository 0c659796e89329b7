/*
 * Binds the truststore element's path and password. The path can be replaced after loading through
 * setPath.
 */
package com.hivemq.extensions.mongodb.config.entity.tls;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "truststore")
@XmlAccessorType(XmlAccessType.NONE)
public class TruststoreEntity {

    @XmlElement(name = "path", required = true)
    private @NotNull String path;

    @XmlElement(name = "password", required = true)
    private @NotNull String password;

    public @NotNull String getPath() {
        return path;
    }

    public void setPath(final @NotNull String path) {
        this.path = path;
    }

    public @NotNull String getPassword() {
        return password;
    }

    @Override
    public @NotNull String toString(){
        // Prints the path under the label server-certificate-path and leaves the password out
        // entirely.
        return "TruststoreEntity{server-certificate-path='"+path+"'}";
    }
}
