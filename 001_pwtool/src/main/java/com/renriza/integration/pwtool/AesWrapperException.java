/*
 * Unchecked failure of the AES wrapper, carrying a message and cause.
 */
package com.renriza.integration.pwtool;

class AesWrapperException extends BaseException {

    AesWrapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
