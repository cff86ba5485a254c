/*
 * Exception messages for writes that report zero affected rows, one each for insert, delete and
 * update.
 */
package com.garmevel.elog.core.constant;

public class ExceptionMsgConstant {
    public final static String ADDNEW = "attempt to addnew, but return 0 line have bean inserted";
    public final static String DELETE = "attempt to delete, but return 0 line have bean deleted";
    public final static String UPDATE = "attempt to update, but return 0 line have bean updated";
}
