/*
 * Encrypts and decrypts byte arrays with a 128-bit AES key in CBC mode with PKCS5 padding, drawing
 * keys and random blocks from one SecureRandom. The IV the cipher uses is never stored. Instead,
 * encrypt prepends a random block to the plain text, and decrypt runs with a fixed dummy IV and
 * drops the first decrypted block, so only the key must be shared.
 */
package com.renriza.integration.pwtool;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesWrapper {

    /**
     * Key size in bits, which generateKey turns into 128 / 8 = 16 random bytes.
     */
    private static final int KEY_LENGTH = 128;

    /**
     * AES block length in bytes: the size of the prepended random block, of each IV, and of the
     * prefix decrypt discards.
     */
    private static final int BLOCK_SIZE = 16;

    // Decrypting with a dummy IV only garbles the first block, which holds the discarded explicit IV
    private static final byte[] DUMMY_IV = new byte[BLOCK_SIZE];

    private final SecureRandom secureRandom;

    public AesWrapper() {
        secureRandom = new SecureRandom();
    }

    public SecretKey generateKey() {
        byte[] key = new byte[KEY_LENGTH / Byte.SIZE];
        secureRandom.nextBytes(key);
        return new SecretKeySpec(key, "AES");
    }

    /**
     * For an n-byte input the result is the padded encryption of 16 + n bytes. For example, 5
     * bytes of plain text become a 21-byte buffer, padded to 32 cipher bytes.
     */
    public byte[] encrypt(byte[] plainText, SecretKey key) {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);

        byte[] explicitIV = generateIV();
        byte[] buffer = new byte[explicitIV.length + plainText.length];
        System.arraycopy(explicitIV, 0, buffer, 0, explicitIV.length);
        System.arraycopy(plainText, 0, buffer, explicitIV.length, plainText.length);

        try {
            return cipher.doFinal(buffer);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new AesWrapperException("Cannot encrypt", e);
        }
    }

    /**
     * Expects output of encrypt under the same key, so that the padding check passes and the
     * decrypted buffer holds at least one block.
     */
    public byte[] decrypt(byte[] cipherText, SecretKey key) {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);

        byte[] buffer;
        try {
            buffer = cipher.doFinal(cipherText);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new AesWrapperException("Cannot decrypt", e);
        }

        // removing explicit IV
        byte[] plainText = new byte[buffer.length - BLOCK_SIZE];
        // Tracing the example: 32 cipher bytes decrypt and unpad to 21, and skipping the first 16
        // leaves the original 5.
        System.arraycopy(buffer, BLOCK_SIZE, plainText, 0, plainText.length);
        return plainText;
    }

    /**
     * Generates a random block, used as an explicit Initialization Vector for CBC mode.
     */
    private byte[] generateIV() {
        byte[] iv = new byte[BLOCK_SIZE];
        secureRandom.nextBytes(iv);
        return iv;
    }

    /**
     * Encrypt mode gets a fresh random IV that is discarded with the cipher. Decrypt mode gets
     * DUMMY_IV, and any other mode is rejected before initialisation.
     */
    private Cipher getCipher(int cipherMode, SecretKey key) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new AesWrapperException("Cannot get cipher instance", e);
        }

        byte[] iv;
        switch (cipherMode) {
        case Cipher.ENCRYPT_MODE:
            iv = generateIV();
            break;
        case Cipher.DECRYPT_MODE:
            iv = DUMMY_IV;
            break;
        default:
            throw new IllegalArgumentException(String.format("Unsupported cipher mode %d", cipherMode));
        }

        try {
            cipher.init(cipherMode, key, new IvParameterSpec(iv));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new AesWrapperException("Cannot initialize cipher", e);
        }

        return cipher;
    }

}
