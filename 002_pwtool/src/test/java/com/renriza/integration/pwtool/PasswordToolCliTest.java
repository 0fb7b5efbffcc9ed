/*
 * Runs PasswordToolCli.main in-process with the key store and decode flag set as system
 * properties. It checks that encoding creates a JCEKS key store and prints a value that a second
 * run in decode mode turns back into the input.
 */
package com.renriza.integration.pwtool;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordToolCliTest {

    @TempDir
    File dir;

    /** Runs main with the given key store, decode flag and input; returns the last line printed. */
    private static String runMain(File keys, String decode, String input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setProperty("pwtool_keys_file", keys.getPath());
            System.setProperty("pwtool_decode", decode);
            System.setIn(new ByteArrayInputStream(input.getBytes(UTF_8)));
            System.setOut(new PrintStream(buffer, true, "UTF-8"));
            PasswordToolCli.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            // Both properties are removed so a later test does not inherit this run's key store or
            // mode.
            System.clearProperty("pwtool_keys_file");
            System.clearProperty("pwtool_decode");
        }
        String[] lines = new String(buffer.toByteArray(), UTF_8).split("\\R");
        return lines[lines.length - 1];
    }

    @Test
    void encodesWithNewJceksKeyStoreAndDecodes() throws Exception {
        File keys = new File(dir, "keys.jks");

        String value = runMain(keys, "false", "secret\n");

        // JCEKS files begin with the magic number 0xCECECECE, so this shows the created store is
        // JCEKS rather than JKS or text.
        byte[] magic = {(byte) 0xCE, (byte) 0xCE, (byte) 0xCE, (byte) 0xCE};
        assertArrayEquals(magic, Arrays.copyOf(Files.readAllBytes(keys.toPath()), 4));
        // The value printed by the first run is fed back as this run's input line.
        assertEquals("secret", runMain(keys, "true", value + "\n"));
    }
}
