/*
 * Unchecked business-level exception that only forwards a message, a cause, or both to
 * ElogException and adds no state of its own.
 */
package com.garmevel.elog.core.api.exception;

public class ElogBizException extends ElogException {
    public ElogBizException(String msg) {
        super(msg);
    }

    public ElogBizException(Throwable throwable) {
        super(throwable);
    }

    public ElogBizException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
