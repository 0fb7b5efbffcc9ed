/*
 * Checks how KeyStoreWrapper opens existing files. Content in neither supported format is refused
 * with a message naming the file. A legacy JCEKS store and a text store written by PasswordTool
 * both yield a password key, but setPasswordKey throws IllegalStateException.
 */
package com.renriza.integration.pwtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreWrapperTest {

    @TempDir
    File dir;

    @Test
    void unknownFormatIsRefused() throws Exception {
        File file = new File(dir, "keys.bin");
        Files.write(file.toPath(), "neither format".getBytes(StandardCharsets.US_ASCII));

        // Passing true does not help: a file that already exists with unknown content is still
        // refused.
        KeyStoreWrapperException e = assertThrows(KeyStoreWrapperException.class, () -> new KeyStoreWrapper(file, true));
        assertEquals("Key store is corrupted or it has unsupported format: " + file, e.getMessage());
    }

    @Test
    void existingKeyStoresAreReadOnly() throws Exception {
        SecretKey key = new AesWrapper().generateKey();
        File legacy = new File(dir, "keys.jks");
        LegacyKeyStoreFile.write(legacy, key);
        File text = new File(dir, "keys.txt");
        // Creating the tool with true writes a text key store at this path.
        new PasswordTool(text.getPath(), true);

        for (File file : new File[] {legacy, text}) {
            KeyStoreWrapper wrapper = new KeyStoreWrapper(file, true);
            assertNotNull(wrapper.getPasswordKey());
            assertThrows(IllegalStateException.class, () -> wrapper.setPasswordKey(key));
        }
    }
}
