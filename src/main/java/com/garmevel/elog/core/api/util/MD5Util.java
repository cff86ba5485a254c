/*
 * Turns a string into its MD5 digest, hashing the UTF-8 bytes.
 */
package com.garmevel.elog.core.api.util;

import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;

public class MD5Util {


    public static final String hashString(String srcString){
        // A null input fails here with an IllegalArgumentException.
        Preconditions.checkArgument(srcString!=null);
        // Guava's HashCode.toString gives lowercase hex, 32 characters for the 128-bit MD5.
        return Hashing.md5().hashString(srcString, CoreApiConstant.DEFAULT_UTF8_CHARSET).toString();
    }
}
