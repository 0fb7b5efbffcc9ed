/*
 * Unchecked password tool failure wrapping an underlying cause and its message.
 */
package com.renriza.integration.pwtool;

class PasswordToolException extends BaseException {

    PasswordToolException(String message, Throwable cause) {
        super(message, cause);
    }
}
