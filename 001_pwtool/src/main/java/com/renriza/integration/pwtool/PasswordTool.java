package com.renriza.integration.pwtool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.util.Base64;

import javax.crypto.SecretKey;

public class PasswordTool {
    /**
     * Prefix that marks values this tool produced, e.g. "{fp0}" followed by Base64 ciphertext.
     */
    private static final String ENCRYPTION_METHOD_FP0 = "{fp0}";
    private final File keyStoreFile;

    // Secret key for AES encryption.
    private final SecretKey secretKey;

    // If an error occurs during the retrieval or creation of the key store,
    // the error message will be stored in this field. This is different
    // from initialization exceptions like IllegalArgumentExceptions that
    // should be thrown.
    private final String keyStoreError;

    // Whether a legacy-format keystore was used.
    private final boolean legacyKeyStoreUsed;

    /**
     * @param keyStoreFilename the path to the key store file
     * @param autoCreateKey whether to create and store a new key if none was found in the key store
     */
    public PasswordTool(String keyStoreFilename, boolean autoCreateKey) {
        // Empty is rejected here too, since it would resolve to the working directory.
        if (keyStoreFilename == null || keyStoreFilename.isEmpty()) {
            throw new IllegalArgumentException("Key store filename must not be null or empty");
        }

        try {
            // Get absolute path
            keyStoreFile = new File(keyStoreFilename).toPath().toAbsolutePath().toFile();
        } catch (InvalidPathException e) {
            throw new PasswordToolException("Invalid key store path", e);
        }

        final KeyStoreWrapper keyStore = new KeyStoreWrapper(keyStoreFile, autoCreateKey);
        // Recorded before any key is set, so it reflects the store as found on disk.
        legacyKeyStoreUsed = !keyStore.isLatestType();
        final SecretKey key = keyStore.getPasswordKey();
        if (key != null) {
            secretKey = key;
            keyStoreError = null;
        } else if (autoCreateKey) {
            final AesWrapper aes = new AesWrapper();
            secretKey = aes.generateKey();
            keyStore.setPasswordKey(secretKey);
            keyStoreError = null;
        } else {
            // With no key and no auto-creation the tool stays usable for checks; encode and decode
            // then throw IllegalStateException.
            secretKey = null;
            keyStoreError = keyStore.getKeyStoreError();
        }
    }

    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    public boolean hasSecretKey(){
        return secretKey != null;
    }

    public String getKeyStoreError() {
        return keyStoreError;
    }

    boolean isLegacyKeyStoreUsed() {
        return legacyKeyStoreUsed;
    }

    /**
     * Encrypts given plaintext and returns the ciphertext.
     * @param plaintext text to be encrypted
     * @return encrypted text
     */
    public String encodePassword (String plaintext) {
        if (!hasSecretKey()) {
            throw new IllegalStateException("Cannot encrypt, key is not available");
        }

        try {
            // Any failure, including a null plaintext, is wrapped in PasswordToolException.
            return ENCRYPTION_METHOD_FP0 + encryptAndEncodeToFP0(plaintext);
        } catch (Exception e) {
            throw new PasswordToolException("Cannot encrypt given string", e);
        }
    }

    /**
     * Decrypts given encoded ciphertext and returns plaintext.
     * @param ciphertext text to be decrypted
     * @return decrypted text
     */
    public String decodePassword (String ciphertext) {
        if (!hasSecretKey()) {
            throw new IllegalStateException("Cannot decrypt, key is not available");
        }

        // Determine what we can decode.
        if (canDecode(ciphertext)) {
            try {
                // Trimmed first so surrounding whitespace from pasted input neither breaks the
                // prefix strip nor reaches the Base64 decoder.
                return decodeAndDecryptFromFP0(stripPrefix(ciphertext.trim(), ENCRYPTION_METHOD_FP0));
            } catch (Exception e) {
                throw new PasswordToolException("Cannot decrypt given string", e);
            }
        } else {
            throw new IllegalArgumentException("Unknown encoding of given string, cannot continue with decryption");
        }
    }

    /**
     * Checks whether given text has prefix that identifies encoded password in password tool.
     * @param text ciphertext to be checked
     * @return check result
     */
    public boolean isEncodedPassword(String text) {
        if (null == text) {
            throw new IllegalArgumentException("String parameter given for encoding check must not be null");
        }

        // Leading whitespace is ignored, matching the trim done before decoding.
        return text.trim().startsWith(ENCRYPTION_METHOD_FP0);
    }

    /**
     * Checks whether given text is a recognizable, decodable format.
     * @param text text ciphertext to be checked
     * @return recognized check result
     */
    public boolean canDecode(String text) {
        if (null == text) {
            throw new IllegalArgumentException("String parameter given for encoding check must not be null");
        }

        return text.trim().startsWith(ENCRYPTION_METHOD_FP0);
    }

    private String stripPrefix(String text, String prefix) {
        // Callers must ensure the prefix is present; only the length is removed, the text is not
        // checked.
        return text.substring(prefix.length());
    }

    private String encryptAndEncodeToFP0 (String plaintext) {
        final AesWrapper aes = new AesWrapper();
        // UTF-8 on both sides, so non-ASCII passwords round-trip whatever the platform charset.
        final byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);
        final byte[] ciphertextBytes = aes.encrypt (plaintextBytes, secretKey );
        return encodeBase64(ciphertextBytes);
    }

    private String decodeAndDecryptFromFP0(String encodedCiphertext) {
        final byte[] ciphertextBytes = decodeBase64(encodedCiphertext);

        final AesWrapper aes = new AesWrapper();
        final byte[] plaintextBytes = aes.decrypt(ciphertextBytes, secretKey);

        return new String(plaintextBytes, StandardCharsets.UTF_8);
    }

    private static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] decodeBase64(String data) {
        return  Base64.getDecoder().decode(data);
    }
}
