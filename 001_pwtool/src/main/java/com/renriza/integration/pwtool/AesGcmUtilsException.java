/*
 * Failure raised by AesGcmUtils for cipher setup errors and malformed or undecryptable input.
 */
package com.renriza.integration.pwtool;

class AesGcmUtilsException extends BaseException {

    AesGcmUtilsException(String message) {
        super(message);
    }

    AesGcmUtilsException(String message, Throwable cause) {
        super(message, cause);
    }
}
