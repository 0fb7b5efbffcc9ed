/*
 * Runs PasswordToolCli.main in-process, steered by system properties and standard input. Encoding
 * creates a text key store and prints a {fp0} value that PasswordTool decodes, and decoding prints
 * non-ASCII plaintext. Migrating a JCEKS store, in place or to a destination, keeps a backup and
 * earlier values decodable.
 */
package com.renriza.integration.pwtool;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordToolCliTest {

    @TempDir
    File dir;

    /** Runs main with the given system properties (name, value, ...) and input; returns the last line printed. */
    static String runMain(String input, String... properties) throws Exception {
        // The originals are saved so the finally block restores them even when main throws,
        // keeping later tests off the replaced streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < properties.length; i += 2) {
                System.setProperty(properties[i], properties[i + 1]);
            }
            System.setIn(new ByteArrayInputStream(input.getBytes(UTF_8)));
            System.setOut(new PrintStream(buffer, true, "UTF-8"));
            PasswordToolCli.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            for (int i = 0; i < properties.length; i += 2) {
                System.clearProperty(properties[i]);
            }
        }
        // Only the last printed line is returned, so any text main prints before its result is
        // ignored; \R matches any line break, including \r\n.
        String[] lines = new String(buffer.toByteArray(), UTF_8).split("\\R");
        return lines[lines.length - 1];
    }

    @Test
    void encodeCreatesTextKeyStore() throws Exception {
        File keys = new File(dir, "keys.txt");

        String value = runMain("secret\n", "pwtool_keys_file", keys.getPath());

        assertTrue(value.startsWith("{fp0}"), value);
        // The header on a line of its own marks the file as the text format rather than JCEKS.
        assertTrue(new String(Files.readAllBytes(keys.toPath()), UTF_8)
                .contains("\n" + FortifyKeyStoreV1.KEYSTORE_HEADER + "\n"));
        assertEquals("secret", new PasswordTool(keys.getPath(), false).decodePassword(value));
    }

    @Test
    void decodePrintsPlaintext() throws Exception {
        String keys = new File(dir, "keys.txt").getPath();
        String value = new PasswordTool(keys, true).encodePassword("p\u00e4ssw\u00f6rd \u20ac");

        assertEquals("p\u00e4ssw\u00f6rd \u20ac", runMain(value + "\n", "pwtool_keys_file", keys, "pwtool_decode", "true"));
    }

    @Test
    void migrateInPlaceAndToDestFile() throws Exception {
        SecretKey key = new AesWrapper().generateKey();
        File legacy = new File(dir, "keys.jks");
        LegacyKeyStoreFile.write(legacy, key);
        String value = new PasswordTool(legacy.getPath(), false).encodePassword("secret");

        // With no destination property, the store is rewritten at its own path and the original
        // kept as a backup.
        runMain("", "pwtool_keys_file", legacy.getPath(), "pwtool_migrate_keys_file", "true");

        assertTrue(new File(dir, "keys.jks.pwtool-migration-backup").isFile());
        PasswordTool migrated = new PasswordTool(legacy.getPath(), false);
        // The path now holds a non-legacy store that still decodes the value made with the JCEKS
        // key.
        assertFalse(migrated.isLegacyKeyStoreUsed());
        assertEquals("secret", migrated.decodePassword(value));

        File other = new File(dir, "other.jks");
        // A second legacy store with the same key, so the earlier value must decode from the
        // destination.
        LegacyKeyStoreFile.write(other, key);
        File dest = new File(dir, "dest.txt");

        runMain("", "pwtool_keys_file", other.getPath(), "pwtool_migrate_keys_file", "true",
                "pwtool_migrate_keys_file_dest", dest.getPath());

        // With a destination, the original path is vacated and only its backup remains.
        assertFalse(other.exists());
        assertTrue(new File(dir, "other.jks.pwtool-migration-backup").isFile());
        assertEquals("secret", new PasswordTool(dest.getPath(), false).decodePassword(value));
    }
}
