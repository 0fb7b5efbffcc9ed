/*
 * Unchecked command-line error built from a message alone, without a cause.
 */
package com.renriza.integration.pwtool;

class PasswordToolCliException extends BaseException {

    PasswordToolCliException(String message) {
        super(message);
    }
}
