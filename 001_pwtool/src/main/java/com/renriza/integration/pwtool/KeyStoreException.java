/*
 * Failure loading, reading or persisting a secret key in a key store implementation.
 */
package com.renriza.integration.pwtool;

class KeyStoreException extends BaseException {

    KeyStoreException(String message) {
        super(message);
    }

    KeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
