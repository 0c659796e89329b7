package hivemq.mongodb.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A util class for loading JKS or PKCS 12 keystores from a path.
 */
public final class KeyStoreLoader {

    /**
     * Compared with endsWith on the lower-cased file name, so "store.P12" and "store.PFX" both
     * match.
     */
    private static final String @NotNull [] pkcs12Extensions = {".p12", "pfx"};

    /**
     * Loads KeyManagers from a keystore file (JKS or PKCS 12 keystore).
     *
     * @param keyStorePath          the path to the keystore file.
     * @param keyStorePassword      the password of the keystore.
     * @param keyPassword           the password of the entry.
     * @throws IOException                thrown by {@link Files#newInputStream(Path, java.nio.file.OpenOption...)}
     * @throws KeyStoreException          thrown by {@link KeyStore}
     * @throws NoSuchAlgorithmException   thrown by {@link KeyManagerFactory} and {@link KeyStore}
     * @throws UnrecoverableKeyException  thrown by {@link KeyManagerFactory}
     * @throws CertificateException       thrown by {@link KeyStore}
     * @return the key managers loaded from the keystore.
     */
    public static @NotNull KeyManager @NotNull[] loadKeyManagers(
            final @NotNull Path keyStorePath,
            final char @Nullable[] keyStorePassword,
            final char @Nullable[] keyPassword
    ) throws
            IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            UnrecoverableKeyException,
            CertificateException {

        final var keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        final KeyStore keyStore;

        // The type comes only from the file name, and PKCS 12 is checked first. Any other name
        // throws RuntimeException before the file is opened.
        if (KeyStoreLoader.hasPkcs12Extension(keyStorePath)) {
            keyStore = KeyStore.getInstance("PKCS12");
        } else if (hasJksExtension(keyStorePath)) {
            keyStore = KeyStore.getInstance("JKS");
        } else {
            throw new RuntimeException("Unknown keystore type. Please use a PKCS#12 (.p12/.pfx) or JKS (.jks) keystore.");
        }

        // The stream is closed even when load throws, for example with IOException on a wrong
        // store password.
        try (final InputStream inputStream = Files.newInputStream(keyStorePath, StandardOpenOption.READ)) {
            keyStore.load(inputStream, keyStorePassword);
        }

        // keyPassword unlocks the key entries and is separate from the store password. One
        // password is used for all entries.
        keyManagerFactory.init(keyStore, keyPassword);

        return keyManagerFactory.getKeyManagers();

    }

    /**
     * Loads TrustManagers from a truststore file (JKS or PKCS 12 truststore).
     *
     * @param trustStorePath          the path to the truststore file.
     * @param trustStorePassword      the password of the truststore.
     * @throws IOException                thrown by {@link Files#newInputStream(Path, java.nio.file.OpenOption...)}
     * @throws KeyStoreException          thrown by {@link KeyStore}
     * @throws NoSuchAlgorithmException   thrown by {@link TrustManagerFactory} and {@link KeyStore}
     * @throws CertificateException       thrown by {@link KeyStore}
     * @return the trust managers loaded from the truststore.
     */
    public static @NotNull TrustManager @NotNull [] loadTrustManagers(
            final @NotNull Path trustStorePath,
            final char @Nullable [] trustStorePassword
    ) throws
            IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException {

        final var trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        final KeyStore trustStore;

        // Same name-based choice as for key stores. No entry password is needed because only
        // certificates are read.
        if (KeyStoreLoader.hasPkcs12Extension(trustStorePath)) {
            trustStore = KeyStore.getInstance("PKCS12");
        } else if (hasJksExtension(trustStorePath)) {
            trustStore = KeyStore.getInstance("JKS");
        } else {
            throw new RuntimeException("Unknown truststore type. Please use a PKCS#12 (.p12/.pfx) or JKS (.jks) truststore.");
        }

        try (final InputStream inputStream = Files.newInputStream(trustStorePath, StandardOpenOption.READ)) {
            trustStore.load(inputStream, trustStorePassword);
        }

        // Trust managers are built from every certificate in the store.
        trustManagerFactory.init(trustStore);

        return trustManagerFactory.getTrustManagers();

    }

    /**
     * Checks, if the filename of a path is a valid keystore (.p12, .pfx) filename.
     *
     * @return {@code false} if the filename isn't a valid keystore filename, {@code true} otherwise.
     */
    public static boolean hasPkcs12Extension(final @NotNull Path path) {
        // A path with no file name, such as a root, makes getFileName return null and this throw
        // NullPointerException.
        final String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);

        return Arrays.stream(pkcs12Extensions).anyMatch(fileName::endsWith);
    }

    /**
     * Validates, if a path has the JKS (.jks) extension.
     *
     * @param path The path to check for the extension.
     * @return True, if the path has the JKS extension.
     */
    public static boolean hasJksExtension(final @NotNull Path path) {
        final String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);

        // Checked after lower-casing, so "store.JKS" matches.
        return fileName.endsWith("jks");
    }
}
