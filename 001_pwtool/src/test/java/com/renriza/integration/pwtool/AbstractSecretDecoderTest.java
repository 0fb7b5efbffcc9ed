/*
 * Checks that a subclass of AbstractSecretDecoder, built on a text key store that PasswordTool has
 * just created, turns an encoded value back into its plaintext and returns an unencoded value and
 * null unchanged. It also checks that a key store path that does not exist is refused with an
 * IllegalArgumentException naming the absolute path.
 */
package com.renriza.integration.pwtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractSecretDecoderTest {

    /** The caller's class, as a program that uses the library writes it. */
    static class ConfigSecrets extends AbstractSecretDecoder {
        ConfigSecrets(String keyStoreFile) {
            super(keyStoreFile);
        }

        String get(String configuredValue) {
            return decodeSecret(configuredValue);
        }
    }

    @TempDir
    File dir;

    @Test
    void decodesConfiguredSecrets() {
        String keys = new File(dir, "keys.txt").getPath();
        // With true, PasswordTool creates the key store file, so encoding works and the decoder
        // below finds a key.
        String value = new PasswordTool(keys, true).encodePassword("secret");

        ConfigSecrets secrets = new ConfigSecrets(keys);

        assertEquals("secret", secrets.get(value));
        assertEquals("plain", secrets.get("plain"));
        assertNull(secrets.get(null));

        File missing = new File(dir, "missing.txt");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new ConfigSecrets(missing.getPath()));
        assertEquals("Key store does not exist or is empty: " + missing.getAbsolutePath(), e.getMessage());
    }
}
