/*
 * Checks getKeyStoreError for two reasons a tool has no key: a missing file gives the open
 * failure, and a valid but empty JCEKS store gives a message naming its absolute path.
 */
package com.renriza.integration.pwtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordToolTest {

    @TempDir
    File dir;

    @Test
    void keyStoreErrorTellsWhyThereIsNoKey() throws Exception {
        File keys = new File(dir, "keys.jks");
        assertTrue(new PasswordTool(keys.getPath(), false).getKeyStoreError().startsWith("Unable to open key store: "));

        // An empty JCEKS store, which loads but has no entry to use as a key.
        KeyStore jceks = KeyStore.getInstance("JCEKS");
        jceks.load(null, null);
        try (FileOutputStream out = new FileOutputStream(keys)) {
            jceks.store(out, "PasswordTool".toCharArray());
        }
        assertEquals("Key store has no usable key: " + keys.getAbsolutePath(),
                new PasswordTool(keys.getPath(), false).getKeyStoreError());
    }
}
