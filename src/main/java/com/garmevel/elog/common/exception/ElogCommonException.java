/*
 * Unchecked exception used by the shared utilities to report bad input and to wrap checked
 * failures.
 */
package com.garmevel.elog.common.exception;

public class ElogCommonException extends RuntimeException {

    public ElogCommonException(Throwable cause) {
        super(cause);
    }

    public ElogCommonException(String message, Throwable cause) {
        super(message, cause);
    }

    public ElogCommonException(String s) {
        super(s);
    }


}
