/*
 * Checks that MigrationTool.migrateKeyStore refuses, with MigrationToolException, a destination
 * that already exists, a leftover backup of the original store and an empty store. The checks at
 * the end confirm that the original is still present and that the directory holds only the files
 * the test created.
 */
package com.renriza.integration.pwtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationToolTest {

    @TempDir
    File dir;

    private static String refusal(String keyStore, String dest) {
        return assertThrows(MigrationToolException.class, () -> new MigrationTool(keyStore).migrateKeyStore(dest))
                .getMessage();
    }

    @Test
    void migrationIsRefusedWithoutMovingFiles() throws Exception {
        File legacy = new File(dir, "keys.jks");
        // With no file at this path yet, migrating in place throws IllegalStateException rather
        // than MigrationToolException.
        assertThrows(IllegalStateException.class, () -> new MigrationTool(legacy.getPath()).migrateKeyStore(null));

        LegacyKeyStoreFile.write(legacy, new AesWrapper().generateKey());
        File dest = new File(dir, "new.txt");
        Files.write(dest.toPath(), new byte[] {1});
        assertTrue(refusal(legacy.getPath(), dest.getPath()).contains("already exists. Choose a different filename."));

        // A file already at the backup name blocks an in-place migration.
        Files.write(new File(dir, "keys.jks.pwtool-migration-backup").toPath(), new byte[] {1});
        assertTrue(refusal(legacy.getPath(), null).startsWith("Backup file for the original key store already exists"));

        File empty = new File(dir, "empty.txt");
        assertTrue(empty.createNewFile());
        assertTrue(refusal(empty.getPath(), null).startsWith("Cannot proceed. Key store does not exist or is empty"));

        assertTrue(legacy.isFile());
        // Four files, keys.jks, new.txt, the backup file and empty.txt, show that the refusals
        // created no other file and removed none of these.
        assertEquals(4, dir.list().length);
    }
}
