/*
 * Holds the two alarm addresses of an account, with Lombok generating the accessors, and maps one
 * JDBC result row to a new instance through the shared BUILDER.
 */
package domain;

import com.garmevel.elog.common.db.ResultObjectBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Data;

/**
 * Where an alarm account receives alarms.
 */
@Data
public class AlarmAccount {
    private String rtx;
    private String weixin;

    public static final ResultObjectBuilder<AlarmAccount> BUILDER = new ResultObjectBuilder<AlarmAccount>() {
        @Override
        public AlarmAccount build(ResultSet resultSet) throws SQLException {
            AlarmAccount account = new AlarmAccount();
            // Columns are read by label, so the query must select rtx and weixin; a SQL NULL
            // becomes a null field.
            account.setRtx(resultSet.getString("rtx"));
            account.setWeixin(resultSet.getString("weixin"));
            return account;
        }
    };
}
