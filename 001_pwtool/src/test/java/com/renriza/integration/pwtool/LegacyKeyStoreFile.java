/*
 * Test helper that writes a JCEKS key store holding one secret key under the alias passwordKey, so
 * tests can start from a legacy store.
 */
package com.renriza.integration.pwtool;

import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.SecretKey;

/**
 * Writes a JCEKS key store as the legacy tool does.
 */
final class LegacyKeyStoreFile {

    private LegacyKeyStoreFile() {
    }

    static void write(File file, SecretKey key) throws Exception {
        java.security.KeyStore jceks = java.security.KeyStore.getInstance("JCEKS");
        // Loading from a null stream initialises an empty store; setEntry and store fail on a
        // store that was never loaded.
        jceks.load(null, null);
        jceks.setEntry("passwordKey", new java.security.KeyStore.SecretKeyEntry(key),
                new java.security.KeyStore.PasswordProtection("passwordKey".toCharArray()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            jceks.store(out, "PasswordTool".toCharArray());
        }
    }
}
