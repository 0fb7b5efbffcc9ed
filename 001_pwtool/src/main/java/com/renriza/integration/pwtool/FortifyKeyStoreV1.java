/*
 * Keeps one AES secret key in a small US-ASCII text file. The file holds a creation timestamp
 * line, a header line, the key encrypted by AesGcmUtils under the class's fixed KSEK key and MIME
 * Base64 encoded in 72-character lines, then a footer line. store writes that layout and keeps the
 * key in memory. load scans the file with a small state machine, joins the lines between header
 * and footer, and decrypts them back into the key.
 */
package com.renriza.integration.pwtool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// Fortify Key Store has the following properties:
//  - Uses AES in GCM mode for encryption,
//  - File format is text,
//  - Key is stored in Base64 encoded form,
//  - Stores additional metadata, e.g. creation timestamp.
//
//  The file indicates the key store version to make it distinguishable by the library.
class FortifyKeyStoreV1 implements KeyStore {

    /**
     * A single LF byte serves both as the section separator and as the Base64 line separator, so
     * the file has LF line endings on every platform.
     */
    private static final byte[] LINE_BREAK = new byte[]{0x0A};
    private static final String FORTIFY_V1 = "FORTIFY SECRET KEY V1";
    /**
     * Package-visible so KeyStoreWrapper can detect this format by searching for the header; load
     * compares whole lines against these exactly.
     */
    static final String KEYSTORE_HEADER = "-----BEGIN " + FORTIFY_V1 + "-----";
    static final String KEYSTORE_FOOTER = "-----END " + FORTIFY_V1 + "-----";
    private static final byte[] KSEK = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};
    /**
     * preValidate rejects larger files before any parsing.
     */
    private static final int MAX_FILE_SIZE_BYTES = 16384;
    private final File file;
    /**
     * Null until load or store succeeds; store resets it to null when writing fails.
     */
    private SecretKey key;

    FortifyKeyStoreV1(File file) {
        this.file = file;
    }

    @Override
    public SecretKey getKey() {
        return key;
    }

    @Override
    public void store(SecretKey passwordKey) {
        // A key whose encoding is null cannot be written, so it is rejected before the file is
        // opened and truncated.
        if (passwordKey == null || passwordKey.getEncoded() == null) {
            throw new IllegalArgumentException("Password key is required");
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write("Created: ".getBytes(StandardCharsets.US_ASCII));
            fos.write(DateTimeFormatter.ISO_INSTANT.format(ZonedDateTime.now()).getBytes(StandardCharsets.US_ASCII));
            fos.write(LINE_BREAK);
            fos.write(KEYSTORE_HEADER.getBytes(StandardCharsets.US_ASCII));
            fos.write(LINE_BREAK);
            // AesGcmUtils.encrypt records each length in a single byte and rejects values above
            // 127, so the encoded key must stay within that limit.
            fos.write(Base64.getMimeEncoder(72, LINE_BREAK)
                    .encode(AesGcmUtils.encrypt(passwordKey.getEncoded(), new SecretKeySpec(KSEK, "AES"))));
            fos.write(LINE_BREAK);
            fos.write(KEYSTORE_FOOTER.getBytes(StandardCharsets.US_ASCII));
            // The key is kept only after every write succeeded; the footer is written without a
            // trailing line break.
            key = passwordKey;
        } catch (IOException e) {
            key = null;
            throw new KeyStoreException("Unable to persist Fortify secret key", e);
        }
    }

    @Override
    public void load() {
        preValidate();

        StringBuilder encodedKey = new StringBuilder();
        State state = State.READING_UNTIL_HEADER;

        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.US_ASCII);
             BufferedReader reader = new BufferedReader(isr)) {

            String line = reader.readLine();
            // The loop stops at the footer, so text after it is never read; the Created line and
            // anything else before the header are skipped.
            while (state != State.DONE && line != null) {
                switch (state) {
                    case READING_UNTIL_HEADER: {
                        if (KEYSTORE_HEADER.equals(line)) {
                            state = State.READING_UNTIL_FOOTER;
                        }
                        break;
                    }
                    case READING_UNTIL_FOOTER: {
                        if (KEYSTORE_FOOTER.equals(line)) {
                            state = State.DONE;
                        } else {
                            // readLine strips line endings, so the Base64 lines are concatenated
                            // into one string for the MIME decoder.
                            encodedKey.append(line);
                        }
                        break;
                    }
                    default:
                        throw new IllegalStateException("Unsupported parser state: " + state);
                }

                line = reader.readLine();
            }
        } catch (IOException e) {
            throw new KeyStoreException("Unable to read secret key from Fortify key store", e);
        }

        if (state == State.DONE) {
            this.key = readKey(encodedKey.toString());
        } else {
            // Reached only when the file ends before the footer; state.error says whether the
            // header or the footer was missing.
            throw new FortifySecretKeyFormatException("Unable to read secret key from Fortify key store: " + state.error);
        }
    }

    private void preValidate() {
        if (file.length() > MAX_FILE_SIZE_BYTES) {
            throw new KeyStoreException("Unexpectedly large file size - corrupted Fortify key store. Aborting.");
        }
    }

    /**
     * An empty body gets its own message. Base64 and AesGcmUtils failures are unchecked and are
     * wrapped in KeyStoreException.
     */
    private SecretKey readKey(String encodedKey) {
        if (encodedKey.length() == 0) {
            throw new KeyStoreException("Fortify key store has no usable secret key");
        }

        try {
            return new SecretKeySpec(AesGcmUtils.decrypt(Base64.getMimeDecoder().decode(encodedKey), new SecretKeySpec(KSEK, "AES")), "AES");
        } catch (RuntimeException e) {
            throw new KeyStoreException("Unable to read secret key from Fortify key store", e);
        }
    }

    private enum State {

        READING_UNTIL_HEADER("Secret key header not found"),
        READING_UNTIL_FOOTER("Secret key footer not found"),
        DONE(null);

        final String error;

        State(String error) {
            this.error = error;
        }
    }
}
