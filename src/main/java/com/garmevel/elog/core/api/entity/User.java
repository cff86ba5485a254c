/*
 * Login account with its hashed password and role, all held as strings.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class User {

    private String id;

    private String username;

    /** MD5后的密码 */
    private String password;

    /** user 或 administrator */
    private String role;
}
