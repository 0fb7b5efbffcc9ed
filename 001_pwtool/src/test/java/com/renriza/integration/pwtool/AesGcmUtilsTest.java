/*
 * Checks that AesGcmUtils output decrypts back to its input under the key that made it. Flipping
 * one bit of the last byte, or appending a byte, makes decrypt throw AesGcmUtilsException.
 */
package com.renriza.integration.pwtool;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

class AesGcmUtilsTest {

    @Test
    void damagedOutputIsRefused() {
        SecretKey key = new AesWrapper().generateKey();
        byte[] output = AesGcmUtils.encrypt("secret".getBytes(UTF_8), key);
        assertEquals("secret", new String(AesGcmUtils.decrypt(output, key), UTF_8));

        byte[] changed = output.clone();
        changed[changed.length - 1] ^= 1;
        assertThrows(AesGcmUtilsException.class, () -> AesGcmUtils.decrypt(changed, key));
        // Arrays.copyOf pads the longer copy with one zero byte.
        assertThrows(AesGcmUtilsException.class, () -> AesGcmUtils.decrypt(Arrays.copyOf(output, output.length + 1), key));
    }
}
