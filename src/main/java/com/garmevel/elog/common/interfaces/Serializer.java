/*
 * Converts a value of type T into a byte array.
 */
package com.garmevel.elog.common.interfaces;

public interface Serializer<T> {

    byte[] serialize(T data);


}
