/*
 * Checks that PasswordTool uses a legacy JCEKS store as it is and decodes a value encrypted with
 * its key. It also checks separate exceptions for encoding without a key, decoding text without
 * the prefix, and decoding a prefixed value that does not decrypt.
 */
package com.renriza.integration.pwtool;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Base64;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordToolTest {

    @TempDir
    File dir;

    @Test
    void legacyKeyStoreIsUsedAsItIs() throws Exception {
        SecretKey key = new AesWrapper().generateKey();
        File legacy = new File(dir, "keys.jks");
        LegacyKeyStoreFile.write(legacy, key);
        // Built by hand as {fp0} plus the Base64 of AesWrapper output, the form decodePassword
        // accepts.
        String value = "{fp0}" + Base64.getEncoder().encodeToString(new AesWrapper().encrypt("secret".getBytes(UTF_8), key));

        PasswordTool tool = new PasswordTool(legacy.getPath(), false);

        assertTrue(tool.isLegacyKeyStoreUsed());
        assertEquals("secret", tool.decodePassword(value));
    }

    @Test
    void failuresHaveTheirOwnExceptions() {
        String keys = new File(dir, "keys.txt").getPath();
        // With false and no file, the tool has no key, so encoding throws IllegalStateException.
        PasswordTool withoutKey = new PasswordTool(keys, false);
        assertThrows(IllegalStateException.class, () -> withoutKey.encodePassword("secret"));

        PasswordTool tool = new PasswordTool(keys, true);
        assertThrows(IllegalArgumentException.class, () -> tool.decodePassword("secret"));
        assertThrows(PasswordToolException.class, () -> tool.decodePassword("{fp0}AAAA"));
    }
}
