/*
 * Writes malformed text key stores into a temporary directory and checks what
 * FortifyKeyStoreV1.load fails with. A missing header or footer gives
 * FortifySecretKeyFormatException, while a store with no key lines or with an oversized body gives
 * KeyStoreException.
 */
package com.renriza.integration.pwtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FortifyKeyStoreV1Test {

    private static final String HEADER = FortifyKeyStoreV1.KEYSTORE_HEADER + "\n";
    private static final String FOOTER = FortifyKeyStoreV1.KEYSTORE_FOOTER + "\n";

    @TempDir
    File dir;

    /**
     * Each call overwrites the same keys.txt as US-ASCII and returns the message of the thrown
     * exception; the test fails if load throws nothing of the expected type.
     */
    private String loadError(Class<? extends Exception> type, String content) throws Exception {
        File file = new File(dir, "keys.txt");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        return assertThrows(type, new FortifyKeyStoreV1(file)::load).getMessage();
    }

    @Test
    void malformedFilesAreRefused() throws Exception {
        assertTrue(loadError(FortifySecretKeyFormatException.class, "AAAA\n" + FOOTER).endsWith("header not found"));
        assertTrue(loadError(FortifySecretKeyFormatException.class, HEADER + "AAAA\n").endsWith("footer not found"));
        assertEquals("Fortify key store has no usable secret key", loadError(KeyStoreException.class, HEADER + FOOTER));

        // 16384 characters on one line make the file large enough to hit the size check.
        char[] large = new char[16 * 1024];
        Arrays.fill(large, 'A');
        assertTrue(loadError(KeyStoreException.class, HEADER + new String(large) + "\n" + FOOTER)
                .startsWith("Unexpectedly large file size"));
    }
}
