/*
 * Runs a SQL string over a JDBC connection and maps each row through a ResultObjectBuilder into a
 * list. getConnection opens a new connection from DriverManager on each call. One query method
 * closes the connection afterwards. The other leaves it open so the caller can reuse it for
 * further queries.
 */
package com.garmevel.elog.common.db;

import com.garmevel.elog.common.exception.ElogCommonException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain JDBC queries over DriverManager; SQLExceptions come back as ElogCommonException.
 */
public class DbManager {

    private static final DbManager INSTANCE = new DbManager();

    public static DbManager instance() {
        return INSTANCE;
    }

    public static Connection getConnection(DBSourceDefine sourceDefine) {
        try {
            return DriverManager.getConnection(sourceDefine.getDriverUrl(), sourceDefine.getUser(),
                sourceDefine.getPassword());
        } catch (SQLException e) {
            throw new ElogCommonException("cannot connect to " + sourceDefine, e);
        }
    }

    /**
     * Runs the query and closes the connection.
     */
    public <T> ArrayList<T> executeQueryObjectList(String sql, ResultObjectBuilder<T> builder, Connection conn) {
        // The connection is closed even when the query fails. The catch below only sees a failure
        // to close, because the inner method already wraps its own SQL errors.
        try (Connection c = conn) {
            return executeQueryObjectListWithoutCloseConn(sql, builder, c);
        } catch (SQLException e) {
            throw new ElogCommonException("query failed: " + sql, e);
        }
    }

    /**
     * Runs the query and leaves the connection open.
     */
    public <T> ArrayList<T> executeQueryObjectListWithoutCloseConn(String sql, ResultObjectBuilder<T> builder,
        Connection conn) {
        ArrayList<T> list = new ArrayList<>();
        // The statement and result set close in reverse order before the list is returned; an
        // empty result gives an empty list, never null.
        try (Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                list.add(builder.build(rs));
            }
        } catch (SQLException e) {
            throw new ElogCommonException("query failed: " + sql, e);
        }
        return list;
    }
}
