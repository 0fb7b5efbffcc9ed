package com.renriza.integration.pwtool;

/**
 * Unchecked base of the tool's exceptions; the 001 command line reports its message and exits with
 * status 1.
 */
class BaseException extends RuntimeException {

    BaseException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays in the stack trace.
     */
    BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
