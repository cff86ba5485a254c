/*
 * Holds shared constants: the UTF-8 charset that MD5Util uses when hashing text, and the default
 * user role string "user".
 */
package com.garmevel.elog.core.api.util;

import java.nio.charset.Charset;

public class CoreApiConstant {
    public static final Charset DEFAULT_UTF8_CHARSET = Charset.forName("UTF-8");

    public static final String DEFAULT_USER_ROLE="user";
}
