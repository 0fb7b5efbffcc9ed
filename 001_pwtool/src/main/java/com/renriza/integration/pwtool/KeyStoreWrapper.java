/*
 * Picks the key store format for a file, opens it, and exposes its secret key together with a
 * readable reason when none is available. An absent or empty file, or one whose start contains the
 * V1 header, goes to FortifyKeyStoreV1. A file with the JCEKS magic number goes to JceksKeyStore.
 * Populated files are loaded at construction; absent or empty ones are only created, and only when
 * autoCreate is set.
 */
package com.renriza.integration.pwtool;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.crypto.SecretKey;

public class KeyStoreWrapper {

    // Password of the legacy JCEKS key store
    private static final String KEY_STORE_PASSWORD = "PasswordTool";

    private final KeyStore keyStore;

    /**
     * True for every JCEKS store and for a V1 store that already had content; only a new or empty
     * file opened with autoCreate accepts setPasswordKey.
     */
    private final boolean isReadOnly;

    private String keyStoreError;

    KeyStoreWrapper(File file, boolean autoCreate) {
        if (null == file) {
            throw new IllegalArgumentException("Key store file parameter cannot be null");
        }
        KeyStore keyStore;
        boolean isWritable;
        try {
            boolean isAbsent = Files.notExists(file.toPath());
            boolean isFile = !isAbsent && file.isFile();
            boolean isEmptyFile = isFile && file.length() == 0;

            // isFortifyV1 runs only for an existing, non-empty file, and a file with the V1 header
            // matches before the JCEKS check.
            if (isAbsent || isEmptyFile || isFortifyV1(file)) {
                keyStore = new FortifyKeyStoreV1(file);
                isWritable = autoCreate && (isAbsent || isEmptyFile);
            } else if (isFile && isJceks(file)) {
                keyStore = new JceksKeyStore(file, KEY_STORE_PASSWORD.toCharArray());
                isWritable = false;
            } else {
                throw new KeyStoreWrapperException(detectUnknownKeyStoreReason(file));
            }

            if (isAbsent || isEmptyFile) {
                if (isWritable) {
                    FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).close();
                    keyStoreError = "Key store is empty: " + file;
                } else {
                    keyStoreError = "Key store does not exist or is empty: " + file;
                }
            } else {
                // Failures inside load propagate unchanged; only IOException from the checks above
                // is wrapped here.
                keyStore.load();
            }
        } catch (IOException e) {
            throw new KeyStoreWrapperException("Cannot initialize key store: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }

        this.keyStore = keyStore;
        this.isReadOnly = !isWritable;
    }

    /**
     * If one byte can be read, the file is reported as corrupt or unsupported; otherwise the
     * exception class and message describe why it could not be read.
     */
    private static String detectUnknownKeyStoreReason(File keyStoreFile) {
        try (FileChannel channel = FileChannel.open(keyStoreFile.toPath(), StandardOpenOption.READ)) {
            channel.read(ByteBuffer.allocate(1));
            return "Key store is corrupted or it has unsupported format: " + keyStoreFile;
        } catch (IOException | RuntimeException ex) {
            return ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }
    }

    String getKeyStoreError() {
        return keyStoreError;
    }

    /**
     * Records a fallback reason the first time the key is missing and no earlier reason exists.
     */
    SecretKey getPasswordKey() {
        SecretKey key = keyStore.getKey();
        if (keyStoreError == null && key == null) {
            keyStoreError = "Key store has no secret key";
        }
        return key;
    }

    void setPasswordKey(SecretKey key) {
        if (isReadOnly) {
            throw new IllegalStateException("Cannot store secret key to read-only key store");
        }
        keyStore.store(key);
        keyStoreError = null;
    }

    boolean isLatestType() {
        return keyStore instanceof FortifyKeyStoreV1;
    }

    private static boolean isFortifyV1(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // Only the first read of at most 1024 bytes is searched, so the header must appear
            // near the start; store writes just one timestamp line before it.
            byte[] bytes = new byte[1024];
            int count = fis.read(bytes);
            if (count <= 0) {
                return false;
            }
            return new String(bytes, 0, count, StandardCharsets.US_ASCII)
                    .contains(FortifyKeyStoreV1.KEYSTORE_HEADER);
        }
    }

    private static boolean isJceks(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file);
             DataInputStream dis = new DataInputStream(fis)) {

            // JCEKS magic number followed by version
            if (0xCECECECE == dis.readInt()) {
                int version = dis.readInt();
                return (1 == version || 2 == version);
            }
        } catch (EOFException eof) {
            return false;
        }

        return false;
    }
}
