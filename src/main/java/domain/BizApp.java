/*
 * Holds an application's id and name with Lombok accessors; BUILDER turns the current row of a
 * result set into a new BizApp.
 */
package domain;

import com.garmevel.elog.common.db.ResultObjectBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Data;

/**
 * An application that ships logs.
 */
@Data
public class BizApp {
    private String id;
    private String appName;

    public static final ResultObjectBuilder<BizApp> BUILDER = new ResultObjectBuilder<BizApp>() {
        @Override
        public BizApp build(ResultSet resultSet) throws SQLException {
            BizApp app = new BizApp();
            // Columns are read by the labels id and appName, so any query used with this builder
            // must return both; NULL values stay null.
            app.setId(resultSet.getString("id"));
            app.setAppName(resultSet.getString("appName"));
            return app;
        }
    };
}
