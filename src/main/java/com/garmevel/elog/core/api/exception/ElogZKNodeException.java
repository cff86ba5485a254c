/*
 * Unchecked exception that extends RuntimeException directly, not ElogException, so catch blocks
 * written for ElogException do not catch it.
 */
package com.garmevel.elog.core.api.exception;

public class ElogZKNodeException extends RuntimeException{
    public ElogZKNodeException(String msg) {
        super(msg);
    }

    public ElogZKNodeException(String msg, Throwable e) {
        super(msg, e);
    }

    public ElogZKNodeException(Throwable t) {
        super(t);
    }
}
