/*
 * Binds the tls element: an enabled flag, optional keystore and truststore children, and a
 * hostname verification flag. Both flags default to true through field initializers. Keystore and
 * truststore stay null when their elements are absent, so callers must null-check the getters.
 */
package com.hivemq.extensions.mongodb.config.entity.tls;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "tls")
@XmlAccessorType(XmlAccessType.NONE)
public class TlsEntity {

    @XmlElement(name = "enabled", defaultValue = "true")
    private boolean enabled = true;

    /**
     * The child is chosen by KeystoreEntity's root element name, keystore. The truststore field
     * below works the same way with truststore.
     */
    @XmlElementRef
    private @Nullable
    KeystoreEntity keyStore;

    @XmlElementRef
    private @Nullable
    TruststoreEntity trustStore;

    /**
     * With no verify-hostname element, hostname checks stay on.
     */
    @XmlElement(name = "verify-hostname", defaultValue = "true")
    private boolean verifyHostname = true;

    public boolean isEnabled() {
        return enabled;
    }

    public @Nullable
    KeystoreEntity getKeyStore() {
        return keyStore;
    }

    public @Nullable
    TruststoreEntity getTrustStore() {
        return trustStore;
    }

    public boolean verifyHostname() {
        return verifyHostname;
    }

}
