/*
 * Tests search alarms and the alarm records they leave against the database. Alarm names must be
 * unique within one app but may repeat across apps, and saving an alarm that already has an id
 * updates it. Records of one alarm are counted and paged newest first, and a record's recipients
 * are found through its alarm's account group. An account and a group are saved first so that an
 * alarm can point its cmsAlarmId at the group. Every row carries the run's prefix in an app, group
 * or account name, and stop deletes them with LIKE patterns.
 */
package com.garmevel.elog.core.service;

import com.garmevel.elog.common.define.AlarmRecordTypeDef;
import com.garmevel.elog.common.define.ComparisonDef;
import com.garmevel.elog.core.api.bean.SearchAlarmHistoryWrapper;
import com.garmevel.elog.core.api.entity.AlarmAccount;
import com.garmevel.elog.core.api.entity.AlarmAccountGroup;
import com.garmevel.elog.core.api.entity.AlarmRecord;
import com.garmevel.elog.core.api.entity.SearchAlarm;
import com.garmevel.elog.core.api.service.AlarmAccountGroupOptService;
import com.garmevel.elog.core.api.service.AlarmAccountService;
import com.garmevel.elog.core.api.service.AlarmRecordService;
import com.garmevel.elog.core.api.service.SearchAlarmService;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.google.common.collect.Lists;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Against MariaDB elog: search alarms (one name per app) and the alarm records they leave.
 */
public class SearchAlarmRecordTest {

    private static AnnotationConfigApplicationContext context;

    private static JdbcTemplate jdbc;

    /**
     * The random prefix goes into app, group and account names, so the LIKE patterns in stop
     * remove exactly this run's rows.
     */
    private static final String PREFIX = "search-" + UUIDHexGenerator.generate().substring(0, 8) + "-";

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void stop() {
        // Records go before alarms, and the group mapping rows go before the groups and accounts
        // they join.
        jdbc.update("DELETE FROM alarm_record WHERE appName LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM search_alarm WHERE appName LIKE ?", PREFIX + "%");
        // The subquery finds the groups by name, so this delete has to run before the group rows
        // are removed on the next line.
        jdbc.update("DELETE FROM alarm_account_to_group WHERE groupId IN (SELECT id FROM alarm_account_group WHERE name LIKE ?)", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account_group WHERE name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM alarm_account WHERE accountName LIKE ?", PREFIX + "%");
        context.close();
    }

    /**
     * Builds an unsaved alarm; only the app name is prefixed, so two calls with the same app and
     * alarm name produce a name clash.
     */
    private static SearchAlarm searchAlarm(String appName, String alarmName) {
        SearchAlarm searchAlarm = new SearchAlarm();
        searchAlarm.setAppName(PREFIX + appName);
        searchAlarm.setAlarmName(alarmName);
        searchAlarm.setAlarmInterval(5);
        searchAlarm.setDateRange(10);
        searchAlarm.setFieldKey("level");
        searchAlarm.setComparison(ComparisonDef.CONTAIN);
        searchAlarm.setThreshold("ERROR");
        searchAlarm.setTriggerCount(3);
        return searchAlarm;
    }

    /**
     * The alarm must already be saved, since the record takes its id as alarmRuleId; time is in
     * epoch milliseconds, and the record is saved before it is returned.
     */
    private static AlarmRecord record(SearchAlarm searchAlarm, long time) {
        AlarmRecord record = new AlarmRecord();
        record.setAppName(searchAlarm.getAppName());
        record.setAlarmRuleId(searchAlarm.getId());
        record.setAlarmType(AlarmRecordTypeDef.SEARCH_ALARM);
        record.setAlarmTime(new Date(time));
        record.setLogIdList("a,b,c");
        context.getBean(AlarmRecordService.class).save(record);
        return record;
    }

    @Test
    public void searchAlarmNamesAreUniquePerAppAndRecordsArePaged() {
        SearchAlarmService searchAlarmService = context.getBean(SearchAlarmService.class);
        AlarmRecordService recordService = context.getBean(AlarmRecordService.class);

        AlarmAccount ann = new AlarmAccount();
        ann.setAccountName(PREFIX + "ann");
        ann.setRtx("ann");
        context.getBean(AlarmAccountService.class).save(ann);
        AlarmAccountGroup group = new AlarmAccountGroup();
        group.setName(PREFIX + "ops");
        // The group is saved with the list of its account ids; after this save the group's id is
        // what cmsAlarmId points to.
        context.getBean(AlarmAccountGroupOptService.class).save(group, Lists.newArrayList(ann.getId()));

        SearchAlarm errors = searchAlarm("order", "errors");
        errors.setCmsAlarmId(group.getId());
        searchAlarmService.save(errors);
        try {
            // Same app and same alarm name must throw IllegalArgumentException; the alarm saved
            // just after uses the same name in another app and is accepted.
            searchAlarmService.save(searchAlarm("order", "errors"));
            fail("a search alarm name was used twice in one app");
        } catch (IllegalArgumentException expected) {
        }
        SearchAlarm other = searchAlarm("stock", "errors");
        searchAlarmService.save(other);

        // an update keeps its own name
        errors.setLastExecuteTime(new Date());
        errors.setLastExecuteResult("4");
        // The saved alarm now has an id, so this save is an update and is not refused as a
        // duplicate of its own name.
        searchAlarmService.save(errors);
        SearchAlarm stored = searchAlarmService.getEntityById(errors.getId());
        assertEquals(ComparisonDef.CONTAIN, stored.getComparison());
        assertEquals("4", stored.getLastExecuteResult());
        assertEquals(group.getId(), stored.getCmsAlarmId());
        assertTrue(searchAlarmService.getAllSearchAlarm().stream().anyMatch(s -> s.getId().equals(other.getId())));

        // Dividing by 1000 and multiplying back drops the milliseconds, for example 12345 becomes
        // 12000, so the exact Date comparison of alarm times below sees no milliseconds part.
        long now = System.currentTimeMillis() / 1000 * 1000;
        AlarmRecord oldest = record(errors, now - 3000);
        record(errors, now - 2000);
        AlarmRecord newest = record(errors, now - 1000);
        // The record for the other alarm shows that counting and paging filter by alarm id: the
        // count is three, not four.
        record(other, now);

        SearchAlarmHistoryWrapper wrapper = new SearchAlarmHistoryWrapper();
        wrapper.setSearchAlarmId(errors.getId());
        wrapper.setAppName(errors.getAppName());
        // With limit 2 and offset 0 the page holds the two newest records, newest first; offset 2
        // then leaves only the oldest.
        wrapper.setLimit(2);
        wrapper.setOffset(0);
        assertEquals(3, recordService.getRecordCountByPaging(wrapper));
        List<AlarmRecord> page = recordService.getRecordByPaging(wrapper);
        assertEquals(2, page.size());
        assertEquals(newest.getId(), page.get(0).getId());
        wrapper.setOffset(2);
        page = recordService.getRecordByPaging(wrapper);
        assertEquals(1, page.size());
        assertEquals(oldest.getId(), page.get(0).getId());
        assertEquals(AlarmRecordTypeDef.SEARCH_ALARM, page.get(0).getAlarmType());
        assertEquals(new Date(now - 3000), page.get(0).getAlarmTime());

        // the recipients of a record are the accounts of its search alarm's groups
        List<AlarmAccount> recipients = context.getBean(AlarmAccountGroupOptService.class).getAlarmAccountList(oldest.getId());
        // One recipient is expected, since the group holds a single account.
        assertEquals(1, recipients.size());
        assertEquals("ann", recipients.get(0).getRtx());

        // deleteById returns the number of rows removed, one here.
        assertEquals(1, searchAlarmService.deleteById(other.getId()));
    }
}
