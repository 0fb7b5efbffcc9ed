package com.renriza.integration.pwtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.util.Base64;

import javax.crypto.SecretKey;

/**
 * Class for encoding passwords (well, any strings) 
 * 
 * <p>
 * The passwords are encoded using an AES key stored in JCEKS keystore. The password for 
 * the keystore is fixed and is hardcoded like any obfuscation :) If the keystore does
 * not exist and auto-creation is requested, a new one is created automatically. 
 * 
 * <p>
 * The password can be decoded only when a key for decoding is available. The
 * methods {@link #hasSecretKey()} and {@link #getKeyStoreError()} check
 * its availability.
 */

public class PasswordTool {
	
	// following prefix constants indicate the encoding
	private static final String ENCRYPTION_METHOD_FP0 = "{fp0}";

	// key store password
	private static final String KEY_STORE_PASSWORD = "PasswordTool";

	// a file containing the key store
	private final File keyStoreFile;
	
	// secret key used for encryption and decryption
	private final SecretKey secretKey;
	
	// error message regarding the missing key, if the secret
	// key is missing
	private final String keyStoreError;



	/**
	 * Creates a new PasswordTool. If the key store file contains the key, the
	 * key will be used.
	 *
	 * @param keyStoreFilename path to the key store keys
	 * @param autoCreateKey if {@code true} and the key does not exist, the key will be
	 *        created automatically
	 */
	public PasswordTool(String keyStoreFilename, boolean autoCreateKey) {
		if ( keyStoreFilename == null ) {
			throw new IllegalArgumentException("Key store filename must not be null");
		}
		// An empty name without auto-create is allowed; it resolves to the working directory,
		// which is not a regular file, so the keystore stays read-only and empty.
		if (autoCreateKey && keyStoreFilename.isEmpty() ) {
			throw new IllegalArgumentException("Key store filename must not be empty when auto-create is requested");
		}

		try {
			// The path is made absolute so that messages and getKeyStoreFile show where the
			// keystore really is.
			this.keyStoreFile = new File(keyStoreFilename).toPath().toAbsolutePath().toFile();
		} catch (InvalidPathException e) {
			throw new PasswordToolException("Invalid key store path", e);
		}
		final KeyStoreWrapper keyStore = new KeyStoreWrapper(keyStoreFile, KEY_STORE_PASSWORD, autoCreateKey);

		// Read secret key from key store
		final SecretKey key = keyStore.getPasswordKey();

		if ( key != null ) {
			// we have a key
			this.secretKey = key;
			this.keyStoreError = null;
		} else if ( autoCreateKey ) {
			// The key is missing, we will automatically generate one and store it in the key file
			AesWrapper aes = new AesWrapper();

			// The field is assigned before setPasswordKey; if storing fails, the constructor
			// throws and the instance is never used.
			this.secretKey = aes.generateKey();
			keyStore.setPasswordKey(secretKey);
			this.keyStoreError = null;
		} else {
			this.secretKey = null;
			// Only reached without auto-create, so the reason is read from the file without
			// changing it.
			this.keyStoreError = detectMissingKeyReason();
		}
	}

	/**
	 * Get the location of the key store file.
	 * 
	 * @return file containing the key store
	 */
	public File getKeyStoreFile() {
		return keyStoreFile;
	}

	/**
	 * Returns true if the object contains a secret key
	 * 
	 * @return {@code true} if the password tool has a key, {@code false} otherwise
	 */
	public boolean hasSecretKey() {
		return this.secretKey != null;
	}

	/**
	 * If no secret key is available, return a message indicating the cause of the error.
	 * 
	 * @return error message or {@code null}
	 */
	public String getKeyStoreError() {
		return keyStoreError;
	}

	/**
	 * Returns an encoded representation of the specified string. The returned string
	 * begins with the encoding method prefix and continues with the
	 * Base64-encoded, AES-encrypted string. 
	 * 
	 * @param plaintext string to be encoded
	 * @return the prefixed Base64 representation of the encrypted string
	 */
	public String encodePassword(String plaintext) {
		if ( !hasSecretKey() ) {
			throw new IllegalStateException("Cannot encrypt, key is not available");
		}
		try {
			// All failures, including runtime ones from the AES helper, are wrapped so callers see
			// one exception type.
			return ENCRYPTION_METHOD_FP0 + encryptAndEncodeToFP0(plaintext);
		} catch (Exception e) {
			throw new PasswordToolException("Cannot encrypt given string", e);
		}
	}

	/**
	 * Returns a decoded representation of the specified string. The
	 * string is decoded (from Base64) and decrypted with the same algorithm that was used for
	 * encoding it.
	 * 
	 * @param ciphertext prefixed Base64 string representation to be decoded
	 * @return string decoded from the given string representation
	 */
	public String decodePassword(String ciphertext) {
		if ( !hasSecretKey() ) {
			throw new IllegalStateException("Cannot decrypt, key is not available");
		}
		if ( canDecode(ciphertext) ) {
			try {
				// Trimming must match canDecode, otherwise leading whitespace would shift the
				// prefix and the wrong characters would be stripped.
				return decodeAndDecryptFromFP0(stripPrefix(ciphertext.trim(), ENCRYPTION_METHOD_FP0));
			} catch ( Exception e ) {
				throw new PasswordToolException("Cannot decrypt given string", e);
			}
		}

		// Reached only for input without the {fp0} prefix; null input makes canDecode throw
		// IllegalArgumentException first.
		throw new IllegalArgumentException("Unknown encoding of given string, cannot continue with decryption");
	}

	/**
	 * Returns true if the given string starts with the encoding method prefix.
	 * 
	 * @param text string to be tested
	 * @return {@code true} if the {@code text} looks like an encoded password
	 */
	public boolean isEncodedPassword(String text) {
		if ( null == text ) {
			throw new IllegalArgumentException("String parameter given for encoding "
					+ "check must not be null");
		}
		// Same test as canDecode; both ignore surrounding whitespace, so " {fp0}abc" counts as
		// encoded.
		return text.trim().startsWith(ENCRYPTION_METHOD_FP0);
	}

	/**
	 * Returns true if we can decode the given string. 
	 * 
	 * @param text string to be tested
	 * @return {@code true} if given string can be decoded using this password tool
	 */
	public boolean canDecode(String text) {
		if ( null == text ) {
			throw new IllegalArgumentException("String parameter given for encoding "
					+ "check must not be null");
		}
		return text.trim().startsWith(ENCRYPTION_METHOD_FP0);
	}

	private String stripPrefix(String text, String prefix) {
		// Assumes the text already starts with the prefix; only the length is removed, with no
		// check.
		return text.substring(prefix.length());
	}

	private String encryptAndEncodeToFP0(String plaintext) {
		AesWrapper aes = new AesWrapper();

		// UTF-8 on both sides keeps non-ASCII characters intact on round trip.
		byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);
		byte[] ciphertextBytes = aes.encrypt(plaintextBytes, secretKey);
		return encodeBase64(ciphertextBytes);
	}

	private String decodeAndDecryptFromFP0(String encodedCiphertext) {
		byte[] ciphertextBytes = decodeBase64(encodedCiphertext);

		AesWrapper aes = new AesWrapper();
		byte[] plaintextBytes = aes.decrypt(ciphertextBytes, secretKey);
		return new String(plaintextBytes, StandardCharsets.UTF_8);
	}

	private static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] decodeBase64(String data) {
		// Throws IllegalArgumentException on invalid Base64, which decodePassword wraps.
		return Base64.getDecoder().decode(data);
	}

	// Describes why no key could be read from the key store file
	private String detectMissingKeyReason() {
		try ( InputStream is = new FileInputStream(keyStoreFile) ) {
			// Reading one byte tells an empty file from one that holds data but no readable secret
			// key entry.
			int c = is.read();

			if ( c < 0 ) {
				return "Key store is empty: " + keyStoreFile;
			}

			return "Key store has no usable key: " + keyStoreFile;
		} catch ( FileNotFoundException e ) {
			// A missing file, or a directory such as the one an empty filename resolves to, ends
			// up here.
			return "Unable to open key store: " + e.getMessage();
		} catch ( IOException e ) {
			return "Unable to read key store: " + e.getMessage();
		}
	}
}
