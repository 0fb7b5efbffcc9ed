package com.renriza.integration.pwtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

/**
 * This class provides a wrapper for the keystore, mainly to restrict the keystore
 * functionality to only what is needed here.
 */
public class KeyStoreWrapper {
	// alias and protection of the SecretKey entry used for password encryption
	private static final String PASSWORD_KEY_ALIAS = "passwordKey";
	/**
	 * The entry password is the alias itself, so the secret key is protected separately from the
	 * keystore passphrase and any wrapper can read it.
	 */
	private static final KeyStore.ProtectionParameter PASSWORD_KEY_PARAM =
			new KeyStore.PasswordProtection(PASSWORD_KEY_ALIAS.toCharArray());

	// path to keystore
	private final File file;

	// passphrase to keystore
	private final String keyStorePassword;

	private final KeyStore keyStore;
	
	private final boolean isReadOnly;


	/**
	 * Create and initialize a key store object with the given key store file
	 * and key store passphrase.
	 * 
	 * @param file key store file
	 * @param keyStorePassword keystore passphrase
	 * @param autoCreate if {@code true} and the specified keystore does not
	 *        exist, the keystore will be created in writable mode. If
	 *        {@code false} and the specified keystore does not exist, it will
	 *        be processed in read-only mode.
	 */
	public KeyStoreWrapper(File file, String keyStorePassword, boolean autoCreate) {
		if ( null == file ) {
			throw new IllegalArgumentException("Key store file parameter cannot be null");
		}
		this.file = file;
		this.keyStorePassword = keyStorePassword;
		
		try {
			// JCEKS is used because it can hold SecretKey entries.
			this.keyStore = KeyStore.getInstance("JCEKS");
		} catch(KeyStoreException e) {
			throw new KeyStoreWrapperException("Cannot get key store instance", e);
		}

		try {
			if ( autoCreate ) {
				// createNewFile returns false when the file already exists, which routes to
				// loading instead of overwriting it.
				if ( this.file.createNewFile() ) {
					// The specified file did not exist, we must initialize the key store and save it
					// to the newly created file
					this.keyStore.load(null, null);
					// Saving right away leaves a valid empty keystore on disk, so a later load of
					// this file does not fail.
					saveKeyStore();
				} else {
					// the specified file exists, load it
					loadKeyStore();
				}
				// Only writable instances may call setPasswordKey; a missing file without
				// autoCreate stays read-only and is never written.
				this.isReadOnly = false;
			} else if ( !this.file.isFile() ) {
				// Initialize an empty key store, but will never save this in this case
				this.keyStore.load(null, null);
				this.isReadOnly = true;
			} else {
				// the specified file exists, load it
				loadKeyStore();
				this.isReadOnly = false;
			}
		} catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
			throw new KeyStoreWrapperException("Cannot initialize key store", e);
		}

	}

	
	

	void loadKeyStore() throws IOException, CertificateException, NoSuchAlgorithmException {
		try ( FileInputStream fis = new FileInputStream(file) ) {
			// A null keystore password throws NullPointerException here, as it does in
			// saveKeyStore.
			keyStore.load(fis, keyStorePassword.toCharArray());
		}
	}

	/**
	 * Save key store to the file the wrapper has been initialized with.
	 */
	void saveKeyStore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
		// The file is truncated before store writes, so a failure partway leaves it incomplete.
		try ( FileOutputStream fos = new FileOutputStream(file) ) {
			keyStore.store(fos, keyStorePassword.toCharArray());
		}
	}

	/**
	 * Get the value of the stored secret key. If the key store does not contain 
	 * a secret key, {@code null} is returned.
	 * 
	 * @return secret key stored in key store, or {@code null}
	 */
	public SecretKey getPasswordKey() {
		KeyStore.Entry entry;
		try {
			entry = keyStore.getEntry(PASSWORD_KEY_ALIAS, PASSWORD_KEY_PARAM);
		} catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
			throw new KeyStoreWrapperException(String.format("Cannot get key store entry %s", PASSWORD_KEY_ALIAS), e);
		}
		
		// A null entry fails this instanceof check, so a missing alias returns null rather than
		// throwing.
		if ( entry instanceof KeyStore.SecretKeyEntry ) {
			return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
		}
		
		// No entry, or the entry is not a secret key
		return null;
	}

	/**
	 * Set the value of the secret key. If another secret key is already stored in the key
	 * store, it will be overwritten.
	 * 
	 * @param key secret key to be stored in key store
	 */
	public void setPasswordKey(SecretKey key) {
		if ( isReadOnly ) {
			throw new IllegalStateException("Cannot store key to read-only key store");
		}
		
		// The existing entry under the alias is replaced in memory, then the whole keystore is
		// rewritten to disk.
		KeyStore.Entry entry = new KeyStore.SecretKeyEntry(key);
		try {
			keyStore.setEntry(PASSWORD_KEY_ALIAS, entry, PASSWORD_KEY_PARAM);
		} catch (KeyStoreException e) {
			throw new KeyStoreWrapperException(String.format("Cannot set key entry %s of key store", PASSWORD_KEY_ALIAS), e);
		}
		
		try {
			saveKeyStore();
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			throw new KeyStoreWrapperException("Cannot save modified key store", e);
		}
	}
}
