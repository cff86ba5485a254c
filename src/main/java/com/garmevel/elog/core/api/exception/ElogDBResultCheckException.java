/*
 * Unchecked ElogException subtype built from a message only, so it cannot carry a cause.
 */
package com.garmevel.elog.core.api.exception;

public class ElogDBResultCheckException extends ElogException{
    public ElogDBResultCheckException(String msg) {
        super(msg);
    }
}
