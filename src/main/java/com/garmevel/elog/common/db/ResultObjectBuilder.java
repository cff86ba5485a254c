/*
 * Called once per row while DbManager holds the cursor on that row; it must not advance the cursor
 * itself.
 */
package com.garmevel.elog.common.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps the current row of a ResultSet to one object.
 */
public interface ResultObjectBuilder<T> {
    T build(ResultSet resultSet) throws SQLException;
}
