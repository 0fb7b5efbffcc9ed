/*
 * Raised when the V1 key store text lacks its header or footer line.
 */
package com.renriza.integration.pwtool;

class FortifySecretKeyFormatException extends BaseException {

    FortifySecretKeyFormatException(String message) {
        super(message);
    }
}
