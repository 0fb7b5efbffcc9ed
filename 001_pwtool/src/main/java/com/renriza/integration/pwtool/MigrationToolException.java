/*
 * Exception type for key store migration failures, carrying a message and optional cause.
 */
package com.renriza.integration.pwtool;

class MigrationToolException extends BaseException {
    MigrationToolException(String message) {
        super(message);
    }

    MigrationToolException(String message, Throwable cause) {
        super(message, cause);
    }
}
