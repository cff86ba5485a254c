/*
 * Produces random string IDs from UUID.randomUUID; collisions are unlikely but not ruled out.
 */
package com.garmevel.elog.core.api.util;

import java.util.UUID;

public class UUIDHexGenerator {

    /**
     * A random UUID as 32 lowercase hex characters, without dashes.
     */
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
