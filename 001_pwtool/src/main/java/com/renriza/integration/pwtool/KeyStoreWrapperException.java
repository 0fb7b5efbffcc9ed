/*
 * Unchecked key store wrapper failure, built from a message alone or a message and cause.
 */
package com.renriza.integration.pwtool;

class KeyStoreWrapperException extends BaseException {

    KeyStoreWrapperException(String message) {
        super(message);
    }

    KeyStoreWrapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
