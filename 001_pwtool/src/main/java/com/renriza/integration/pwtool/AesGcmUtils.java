package com.renriza.integration.pwtool;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Do not confuse this class with AesWrapper (AES+CBC). This one uses AES+GCM and prepends explicit metadata
// to the cipher output.
class AesGcmUtils {

    private static final String AES_GCM = "AES/GCM/NoPadding";

    private AesGcmUtils() {
        // Utility class is not intended for instantiation
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Encrypts input message by the given AES key according to GCM mode, adding Initial Vector (nonce) as an explicit
     * value to the ciphertext output.
     */
    static byte[] encrypt(byte[] plainText, SecretKey key) {
        Cipher cipher;
        byte[] cipherOutput;
        try {
            cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipherOutput = cipher.doFinal(plainText);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ie) {
            throw new AesGcmUtilsException("Cannot get cipher instance", ie);
        } catch (InvalidKeyException ce) {
            throw new AesGcmUtilsException("Cannot initialize cipher", ce);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new AesGcmUtilsException("Cannot encrypt", e);
        }
        // Read after doFinal because init without parameters lets the provider pick a fresh random
        // nonce, so the IV is only known here.
        byte[] nonce = cipher.getIV();

        /*
         * Output layout:
         *   byte 0: nonce length
         *   byte 1: plain text length
         *   byte 2: cipher output length (cipher text + authentication tag appended by GCM)
         *   then the nonce, followed by the cipher output
         */
        ByteBuffer bb = ByteBuffer.allocate(3 + nonce.length + cipherOutput.length);
        bb.put(toPositiveByte(nonce.length));
        bb.put(toPositiveByte(plainText.length));
        // Each length must fit in 0..127 or toPositiveByte throws. With the usual 12-byte nonce
        // and 16-byte tag, plain text may be at most 111 bytes (111 + 16 = 127).
        bb.put(toPositiveByte(cipher.getOutputSize(plainText.length)));
        bb.put(nonce);
        bb.put(cipherOutput);
        return bb.array();
    }

    /**
     * Reads metadata prepended to the cipher output and decrypts GCM-encrypted chunk of data.
     */
    static byte[] decrypt(byte[] bytes, SecretKey key) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(bytes);
            final int nonceLength = toPositiveInt(bb.get());
            // Holds the plain text length written by encrypt, used only to derive the tag length.
            final int cipherTextLength = toPositiveInt(bb.get());
            final int cipherOutputLength = toPositiveInt(bb.get());

            // Exact match required: both truncated input and trailing bytes are rejected before
            // any cipher work.
            if (bb.remaining() != nonceLength + cipherOutputLength) {
                throw new AesGcmUtilsException("Unexpected input length. Aborting decryption.");
            }

            byte[] nonce = new byte[nonceLength];
            bb.get(nonce);

            byte[] cipherOutput = new byte[cipherOutputLength];
            bb.get(cipherOutput);

            Cipher cipher = Cipher.getInstance(AES_GCM);
            // Tag length comes from the header. For example, cipher output 32 and plain text 16
            // give (32 - 16) * 8 = 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
                    getTagLengthBits(cipherOutputLength, cipherTextLength), nonce));

            return cipher.doFinal(cipherOutput);
        } catch (BufferUnderflowException e) {
            throw new AesGcmUtilsException("Input too short. Aborting decryption.");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ie) {
            throw new AesGcmUtilsException("Cannot get cipher instance", ie);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException ce) {
            throw new AesGcmUtilsException("Cannot initialize cipher", ce);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new AesGcmUtilsException("Cannot decrypt", e);
        }
    }

    /**
     * Rejects anything outside 0..127, including negatives, so every length fits in one
     * non-negative byte.
     */
    private static byte toPositiveByte(int val) {
        if (val != (val & 0x7F)) {
            throw new ArithmeticException("Byte overflow");
        }
        return (byte) val;
    }

    /**
     * A byte is sign-extended, so any negative value fails the mask check. For example, (byte)
     * 0x80 is -128, which masks to 0.
     */
    private static int toPositiveInt(byte val) {
        if (val != (val & 0x7F)) {
            throw new IllegalArgumentException("Unsigned byte expected");
        }
        return val;
    }

    /**
     * Zero or negative means the header claims no tag, which GCM decryption cannot use.
     */
    private static int getTagLengthBits(int cipherOutputLength, int cipherTextLength) {
        final int tagLength = (cipherOutputLength - cipherTextLength) * Byte.SIZE;
        if (tagLength <= 0) {
            throw new AesGcmUtilsException("Tag length is expected to be a positive number.");
        }
        return tagLength;
    }
}
