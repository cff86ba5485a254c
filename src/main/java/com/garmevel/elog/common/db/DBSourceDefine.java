/*
 * Serializable connection settings handed to DbManager.getConnection, whose error message includes
 * this toString.
 */
package com.garmevel.elog.common.db;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JDBC url, user and password of one database; toString leaves the password out.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DBSourceDefine implements Serializable {
    private String driverUrl;
    private String user;
    private String password;

    @Override
    public String toString() {
        // Any change here must keep the password out, since this string ends up in exception
        // messages.
        return "DBSourceDefine(driverUrl=" + driverUrl + ", user=" + user + ")";
    }
}
