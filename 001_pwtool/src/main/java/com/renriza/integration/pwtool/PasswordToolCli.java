/*
 * Chooses, from system properties, between migrating a key store and encrypting or decrypting one
 * string typed by the user. In encode or decode mode a PasswordTool is first built without key
 * creation. Encoding retries with auto-creation when no key is found, while decoding stops with
 * the key store error that PasswordTool recorded. Migration hands the key store path and an
 * optional destination to MigrationTool and prints both resulting paths. BaseException failures
 * are printed to standard error and end the process with status 1.
 */
package com.renriza.integration.pwtool;

import java.io.Console;
import java.util.Scanner;

/**
 * Class that provides command-line interface to the password tool.
 */
public class PasswordToolCli {

    /**
     * The decode and migrate flags count as set only when their trimmed value equals "true"
     * ignoring case, so " TRUE " enables them, while any other value or an absent property does
     * not.
     */
    public static final String
            PWTOOL_DECODE_PROP = "pwtool_decode",
            PWTOOL_KEYS_FILE_PROP = "pwtool_keys_file",
            PWTOOL_MIGRATE_KEYS_FILE_PROP = "pwtool_migrate_keys_file",
            PWTOOL_MIGRATE_KEYS_FILE_DEST_PROP = "pwtool_migrate_keys_file_dest";

    public static void main (String[] args) {
        try {
            // Migration takes precedence, so when this flag is set the decode flag is never read.
            if (System.getProperty(PWTOOL_MIGRATE_KEYS_FILE_PROP, "").trim().equalsIgnoreCase("true")) {
                migrate();
            } else {
                realMain();
            }
        } catch (BaseException e) {
            error(e.getMessage());
            System.exit(1);
        }
    }

    private static void realMain () {
        // Decode mode when the decode property is "true", encode mode otherwise
        final boolean isEncodingMode = !System.getProperty (PWTOOL_DECODE_PROP, "").trim().toLowerCase().equals ("true");

        // Path to keys file.
        final String keysFilename = getKeysFilename();

        // Get keys
        final PasswordTool tool = new PasswordTool (keysFilename, false);

        // The legacy warning is printed in both modes, before any input is read.
        if (tool.isLegacyKeyStoreUsed()) {
            warn("Usage of legacy key store detected. Please migrate your key store.");
        }

        if (isEncodingMode) {
            if (tool.hasSecretKey()) {
                readAndEncrypt(tool);
            } else {
                info("Key not found, generating a new one...");
                // The first instance was built with autoCreateKey false, so a second one is built
                // for the same file with auto-creation enabled, which generates a key and stores
                // it.
                readAndEncrypt(new PasswordTool (keysFilename, true));
            }
        } else {
            if (!tool.hasSecretKey()) {
                // No key is ever generated when decoding; the error message recorded by
                // PasswordTool becomes the exception text.
                throw new PasswordToolCliException("Cannot proceed. " + tool.getKeyStoreError());
            }

            readAndDecrypt(tool);
        }
    }

    private static void migrate() {
        String newKeyStoreDestination = System.getProperty(PWTOOL_MIGRATE_KEYS_FILE_DEST_PROP);
        // A present but blank value is rejected rather than treated as absent. For example, a
        // destination of " " fails here, while omitting the property passes null and migrates in
        // place over the current key store.
        if (newKeyStoreDestination != null && newKeyStoreDestination.trim().isEmpty()) {
            throw new PasswordToolCliException(String.format(
                    "Path to new key store provided in '%s' system property is empty",
                    PWTOOL_MIGRATE_KEYS_FILE_DEST_PROP));
        }

        MigrationTool.MigrationResult result = new MigrationTool(getKeysFilename())
                .migrateKeyStore(newKeyStoreDestination);


        info("New key store saved to: " + result.getNewKeyStore() +
                System.getProperty("line.separator") +
                "Legacy key store moved to: " + result.getLegacyKeyStore());
    }

    /**
     * @return path to the key store based on the pwtool_keys_file system property
     * @throws PasswordToolCliException if the system property is not set or is empty
     */
    private static String getKeysFilename() {
        String keysFilename = System.getProperty(PWTOOL_KEYS_FILE_PROP);
        // Unlike the migration destination, this value is not trimmed, so a value made only of
        // spaces passes and is used as a path.
        if (keysFilename == null || keysFilename.isEmpty()) {
            throw new PasswordToolCliException(String.format(
                    "Path to key store must be provided in '%s' system property",
                    PWTOOL_KEYS_FILE_PROP));
        }

        return keysFilename;
    }

    private static void readAndEncrypt(PasswordTool tool) {
        info(String.format("Keys stored in \"%s\" will be used for encryption", tool.getKeyStoreFile()));

        final String plaintext = checkedReadInput("Enter a string to be encrypted: ");
        final String encryptedText = tool.encodePassword(plaintext);
        info("Encrypted value:");
        println(encryptedText);
    }

    private static void readAndDecrypt(PasswordTool tool) {
        info(String.format("Key stored in %s will be used for decryption", tool.getKeyStoreFile()));
        warn("Decrypted value will be echoed to the standard output");

        final String encryptedText = checkedReadInput("Enter encrypted string: ");
        // The same "{fp0}" prefix test as canDecode, so unrecognized input is reported and the run
        // ends normally instead of throwing.
        if (tool.isEncodedPassword(encryptedText)) {
            final String plaintext = tool.decodePassword(encryptedText);

            info("Decrypted value:");
            println(plaintext);
        } else {
            info("Cannot recognize encoding of the entered string, cannot continue with decryption");
        }
    }

    private static String checkedReadInput(String prompt) {
        String password = readInput(prompt);

        // Null means input ended with no line; the process exits with status 1 directly, outside
        // main's catch. An empty line is not null and is passed on.
        if (password == null) {
            info("No string for encryption entered");
            System.exit(1);
        }

        return password;
    }

    private static String readInput(String prompt) {
        final Console console = System.console();

        // Fall back to reading from standard input when no console is available.
        if (console == null) {
            warn("Console not available for JVM, input string will be echoed to the standard output");
            println(prompt);
            final Scanner scanner = new Scanner(System.in);
            // Only the first line of standard input is consumed.
            return scanner.hasNextLine() ? scanner.nextLine() : null;
        } else {
            // readPassword reads without echo and returns null at end of stream.
            final char[] input = console.readPassword(prompt);
            return (input != null) ? String.valueOf(input) : null;
        }
    }

    private static void error(String message) {
        // Standard output is flushed first so earlier messages appear before the error when both
        // streams share a terminal.
        System.out.flush();
        System.err.println(message);
        System.err.flush();
    }

    private static void warn(String message) {
        System.out.println("WARNING: " + message);
    }

    private static void info(String message) {
        System.out.println(message);
    }

    private static void println(String message) {
        // Unlike info and warn, this flushes, so the result value is written out at once.
        System.out.println(message);
        System.out.flush();
    }
}
