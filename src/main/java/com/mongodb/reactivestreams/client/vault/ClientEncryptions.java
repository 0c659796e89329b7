/*
 * Static factory that creates ClientEncryption instances backed by ClientEncryptionImpl; the
 * private constructor prevents instantiation.
 */
package com.mongodb.reactivestreams.client.vault;

import com.mongodb.ClientEncryptionSettings;
import com.mongodb.reactivestreams.client.internal.vault.ClientEncryptionImpl;

/**
 * A factory of instances of {@code ClientEncryption}.
 */
public final class ClientEncryptions {
    public static ClientEncryption create(ClientEncryptionSettings settings) {
        return new ClientEncryptionImpl(settings);
    }

    private ClientEncryptions() {
    }
}
