/*
 * Base for classes that turn configured secrets into plain text using the key store file named at
 * construction. The constructor rejects a null or empty name and any store that supplies no secret
 * key. decodeSecret decodes only values the tool recognises as encoded, and returns everything
 * else, including null, unchanged.
 */
package com.renriza.integration.pwtool;

public abstract class AbstractSecretDecoder {

    private final PasswordTool passwordTool;

    public AbstractSecretDecoder(String filename) {
        if (filename == null || filename.isEmpty()) {
            throw new IllegalArgumentException("Key store filename must not be null or empty");
        }

        passwordTool = new PasswordTool(filename, false);

        // fail-fast when the key store has no usable secret key
        if (!passwordTool.hasSecretKey()) {
            // The tool's own key store error text becomes the exception message.
            throw new IllegalArgumentException(passwordTool.getKeyStoreError());
        }
    }

    protected String decodeSecret(String ciphertext) {
        if (ciphertext == null) {
            return null;
        }

        if (passwordTool.isEncodedPassword(ciphertext)) {
            if (!passwordTool.hasSecretKey()) {
                throw new IllegalStateException(
                        "Given encoded secret is recognized, but decoding key is not available");
            }
            return passwordTool.decodePassword(ciphertext);
        }

        return ciphertext;
    }
}
