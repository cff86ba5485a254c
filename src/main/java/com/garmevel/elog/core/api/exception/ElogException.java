/*
 * Root unchecked exception for these types; its three constructors pass the message and cause
 * straight to RuntimeException.
 */
package com.garmevel.elog.core.api.exception;

public class ElogException extends RuntimeException{
    public ElogException(String msg) {
        super(msg);
    }

    public ElogException(String msg, Throwable e) {
        super(msg, e);
    }

    public ElogException(Throwable t) {
        super(t);
    }
}
