/*
 * Checks that the store type is chosen from the file extension, regardless of letter case and of
 * the folders in the path, and that any other extension is refused with a message naming both
 * accepted formats.
 */
package hivemq.mongodb.util;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KeyStoreLoaderTest {

    @Test
    void storeType_comesFromTheFileName_andOtherNamesAreRefused() {
        // Both .p12 and .pfx count as PKCS#12 and .jks as JKS; neither check accepts the other
        // format's extension.
        assertTrue(KeyStoreLoader.hasPkcs12Extension(Path.of("/tls/store.p12")));
        assertTrue(KeyStoreLoader.hasPkcs12Extension(Path.of("store.PFX")));
        assertFalse(KeyStoreLoader.hasPkcs12Extension(Path.of("store.jks")));
        assertTrue(KeyStoreLoader.hasJksExtension(Path.of("store.JKS")));
        assertFalse(KeyStoreLoader.hasJksExtension(Path.of("store.p12")));

        // refused by name, before the (missing) file is opened
        assertEquals("Unknown keystore type. Please use a PKCS#12 (.p12/.pfx) or JKS (.jks) keystore.",
                assertThrows(RuntimeException.class,
                        () -> KeyStoreLoader.loadKeyManagers(Path.of("store.pem"), null, null)).getMessage());
        // The truststore loader refuses the same way, with "truststore" in place of "keystore" in
        // its message.
        assertEquals("Unknown truststore type. Please use a PKCS#12 (.p12/.pfx) or JKS (.jks) truststore.",
                assertThrows(RuntimeException.class,
                        () -> KeyStoreLoader.loadTrustManagers(Path.of("store.pem"), null)).getMessage());
    }
}
