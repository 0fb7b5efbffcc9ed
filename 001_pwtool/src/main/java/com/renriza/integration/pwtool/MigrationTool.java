package com.renriza.integration.pwtool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.crypto.SecretKey;

/**
 * Facility for migrating an existing key store to a newly written key store, keeping a backup of the original.
 */
class MigrationTool {
    /**
     * Held as both a File and an absolute Path so the existence check can use File while the moves
     * use Path.
     */
    private final File currentKeyStoreFile;
    private final Path currentKeyStoreAbsPath;
    private final Path legacyKeyStoreDest;

    public MigrationTool(String keyStoreFilename) {
        if (keyStoreFilename == null) {
            throw new IllegalArgumentException("Key store filename must not be null");
        }

        try {
            // Made absolute up front so getParent() below is non-null even for a bare filename
            // such as "keys.jks".
            this.currentKeyStoreAbsPath = Paths.get(keyStoreFilename).toAbsolutePath();
            this.currentKeyStoreFile = this.currentKeyStoreAbsPath.toFile();
        } catch (InvalidPathException e) {
            throw new MigrationToolException("Invalid key store path", e);
        }

        // Backup sits next to the original, e.g. /opt/app/keys.jks becomes
        // /opt/app/keys.jks.pwtool-migration-backup, so the atomic move stays within one
        // directory.
        legacyKeyStoreDest = currentKeyStoreAbsPath.getParent().resolve(
                currentKeyStoreAbsPath.getFileName() + ".pwtool-migration-backup");
    }

    /**
     * Migrates the current key store to a newly written key store. The legacy key store will be saved in the
     * same directory with the filename modified to have "pwtool-migration-backup" suffix.
     *
     * @param newKeyStoreFilename the filename of the destination, new key store; pass in null to have the new key
     * store written to the location of the current key store
     * @return the result of the operation holding information such as the path to the new key store and to the moved
     * legacy key store
     * @throws MigrationToolException if there is a problem with the operation
     */
    public MigrationResult migrateKeyStore(String newKeyStoreFilename) {
        // Fails before any file is written, so a missing source leaves nothing half-migrated.
        if (!currentKeyStoreFile.isFile()) {
            throw new IllegalStateException("Key store to be migrated does not exist or is not a file.");
        }

        KeyStoreWrapper currentKeyStoreWrapper = new KeyStoreWrapper(currentKeyStoreFile, false);
        SecretKey secretKey = currentKeyStoreWrapper.getPasswordKey();
        // Without a readable key there is nothing to carry over; the wrapper's error text explains
        // why.
        if (secretKey == null) {
            throw new MigrationToolException("Cannot proceed. " + currentKeyStoreWrapper.getKeyStoreError());
        }

        // Refuses to overwrite an earlier backup, which may be the only copy of an older key
        // store.
        if (Files.exists(legacyKeyStoreDest)) {
            throw new MigrationToolException(
                    "Backup file for the original key store already exists: "
                            + legacyKeyStoreDest + ". Aborting migration.");
        }

        try {
            if (newKeyStoreFilename != null) {
                return migrateToNewKeyStore(newKeyStoreFilename, secretKey);
            } else {
                return migrateAndOverride(secretKey);
            }
        } catch(MigrationToolException | KeyStoreWrapperException ex) {
            throw new MigrationToolException("Failed to migrate key store: " + ex.getMessage());
        } catch(RuntimeException | IOException e) {
            throw new MigrationToolException("Failed to migrate key store: " + e.getClass().getSimpleName() + ": " +
                    e.getMessage());
        }
    }

    private MigrationResult migrateToNewKeyStore(String newKeyStoreFilename, SecretKey secretKey) throws IOException {
        File newKeyStore;
        try {
            newKeyStore = new File(newKeyStoreFilename);
        } catch (InvalidPathException e) {
            throw new MigrationToolException("Invalid path to new key store", e);
        }

        // Only an existing regular file blocks the target; a directory at that path is not caught
        // here.
        if (newKeyStore.isFile()) {
            throw new MigrationToolException("File " + newKeyStoreFilename + " already exists. Choose a different " +
                    "filename.");
        }

        KeyStoreWrapper destKeyStoreWrapper = new KeyStoreWrapper(newKeyStore, true);
        // The new store is written before the original is moved, so a failed write leaves the
        // original in place.
        destKeyStoreWrapper.setPasswordKey(secretKey); // Implicit create

        // ATOMIC_MOVE throws rather than falling back to copy-and-delete, so the original is never
        // left half-copied.
        Files.move(currentKeyStoreAbsPath, legacyKeyStoreDest, StandardCopyOption.ATOMIC_MOVE);

        return new MigrationResult(
                newKeyStore.toPath().toAbsolutePath().normalize(),
                legacyKeyStoreDest.normalize());
    }

    private MigrationResult migrateAndOverride(SecretKey secretKey) throws IOException {
        // The temp file is created in the key store's own directory so the atomic moves below stay
        // on one file system.
        Path tempKeyStoreDest = Files.createTempFile(currentKeyStoreAbsPath.getParent(), null, null)
                .toAbsolutePath();
        try {
            KeyStoreWrapper destKeyStoreWrapper = new KeyStoreWrapper(tempKeyStoreDest.toFile(), true);
            destKeyStoreWrapper.setPasswordKey(secretKey); // Implicit create

            // Order matters: the original is moved aside first, then the temp file takes its name.
            // If the second move fails, the original is only at the backup path.
            Files.move(currentKeyStoreAbsPath, legacyKeyStoreDest, StandardCopyOption.ATOMIC_MOVE);
            Files.move(tempKeyStoreDest, currentKeyStoreAbsPath, StandardCopyOption.ATOMIC_MOVE);
        } catch(Exception e){
            try {
                // Removes the temp store on any failure; a cleanup error is attached to the first
                // exception rather than hiding it.
                Files.deleteIfExists(tempKeyStoreDest);
            } catch(IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }

        return new MigrationResult(
                currentKeyStoreAbsPath.normalize(),
                legacyKeyStoreDest.normalize());
    }

    /**
     * Value object for storing information on the migration operation. The paths pointed to by this object are
     * guaranteed to be normalized and absolute.
     */
    public static class MigrationResult {
        private final Path newKeyStore;

        private final Path legacyKeyStore;

        private MigrationResult(Path newKeyStore, Path legacyKeyStore) {
            this.newKeyStore = newKeyStore;
            this.legacyKeyStore = legacyKeyStore;
        }

        /**
         * @return the full path to the newly created key store
         */
        public Path getNewKeyStore() {
            return newKeyStore;
        }

        /**
         * @return the full path to the original key store, after it was renamed
         */
        public Path getLegacyKeyStore() {
            return legacyKeyStore;
        }
    }
}
