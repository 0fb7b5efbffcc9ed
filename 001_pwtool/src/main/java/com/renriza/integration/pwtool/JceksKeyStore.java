/*
 * Read-only adapter for a legacy JCEKS key store file. load opens the file through the platform
 * JCEKS provider with the password given at construction, then extracts the secret key stored
 * under the passwordKey alias. getKey returns that key, which is null before a successful load,
 * and store always refuses.
 */
package com.renriza.integration.pwtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

class JceksKeyStore implements KeyStore {

    private static final String PASSWORD_KEY_ALIAS = "passwordKey";
    /**
     * The entry password is the alias itself, as characters.
     */
    private static final char[] PASSWORD_KEY_PARAM = PASSWORD_KEY_ALIAS.toCharArray();
    private final File file;
    private final char[] keyStorePassword;
    private SecretKey key;

    JceksKeyStore(File file, char[] keyStorePassword) {
        this.file = file;
        this.keyStorePassword = keyStorePassword;
    }

    @Override
    public void load() {
        try (FileInputStream fis = new FileInputStream(file)) {
            java.security.KeyStore jceks = java.security.KeyStore.getInstance("JCEKS");
            jceks.load(fis, keyStorePassword);
            key = readKey(jceks);
        } catch (java.security.KeyStoreException e) {
            // java.security.KeyStoreException from getInstance or from readKey lands here; the
            // message describes the provider case and no cause is attached.
            throw new KeyStoreException("Unable to init JCEKS key store - no provider supports this type");
        } catch (CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new KeyStoreException("Unable to load JCEKS key store", e);
        }
    }

    @Override
    public SecretKey getKey() {
        return key;
    }

    @Override
    public void store(SecretKey passwordKey) {
        throw new UnsupportedOperationException("It is not allowed to modify legacy JCEKS key store");
    }

    private SecretKey readKey(java.security.KeyStore jceks)
            throws java.security.KeyStoreException, NoSuchAlgorithmException {
        java.security.KeyStore.Entry entry;
        try {
            entry = jceks.getEntry(PASSWORD_KEY_ALIAS,
                    new java.security.KeyStore.PasswordProtection(PASSWORD_KEY_PARAM));
        } catch (UnrecoverableEntryException e) {
            throw new KeyStoreException(String.format("Cannot get key store entry %s", PASSWORD_KEY_ALIAS), e);
        }
        // A missing alias makes getEntry return null, which fails this check just as an entry of
        // another type does.
        if (entry instanceof java.security.KeyStore.SecretKeyEntry) {
            return ((java.security.KeyStore.SecretKeyEntry) entry).getSecretKey();
        } else {
            throw new KeyStoreException("Key store has no usable key");
        }
    }
}
