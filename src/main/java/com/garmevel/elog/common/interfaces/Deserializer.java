/*
 * Converts a byte array back into a value of type T.
 */
package com.garmevel.elog.common.interfaces;

public interface Deserializer<T> {

    T deserialize(byte[] data);


}
