/*
 * Holds the TLS settings of one MongoDB connection; the transformer leaves keystore fields null
 * without a keystore and truststore fields null without a truststore.
 */
package app.tls;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Contains options for securing communication with TLS.
 */
@Unmodifiable
public class TlsOptions {
    private final @Nullable Path keyStorePath;
    /**
     * Passwords are kept as char arrays; the getters return the stored arrays themselves, so
     * changes made by a caller are seen by every other holder.
     */
    private final char @Nullable [] keyStorePassword;
    private final char @Nullable [] keyStorePrivateKeyPassword;
    private final @Nullable Path trustStorePath;
    private final char @Nullable [] trustStorePassword;
    /**
     * Taken directly from the TLS entity's verifyHostname setting.
     */
    private final boolean verifyHostname;

    public TlsOptions(
            final @Nullable Path keyStorePath,
            final char @Nullable [] keyStorePassword,
            final char @Nullable [] keyStorePrivateKeyPassword,
            final @Nullable Path trustStorePath,
            final char @Nullable [] trustStorePassword,
            final boolean verifyHostname) {
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.keyStorePrivateKeyPassword = keyStorePrivateKeyPassword;
        this.trustStorePath = trustStorePath;
        this.trustStorePassword = trustStorePassword;
        this.verifyHostname = verifyHostname;
    }

    public @Nullable Path getKeyStorePath() {
        return keyStorePath;
    }

    public char @Nullable [] getKeyStorePassword() {
        return keyStorePassword;
    }

    public char @Nullable [] getKeyStorePrivateKeyPassword() {
        return keyStorePrivateKeyPassword;
    }

    public @Nullable Path getTrustStorePath() {
        return trustStorePath;
    }

    public char @Nullable [] getTrustStorePassword() {
        return trustStorePassword;
    }

    public boolean getVerifyHostname() {
        return verifyHostname;
    }
}
