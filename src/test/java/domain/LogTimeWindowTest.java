/*
 * Drives one alarm window through its cycle: acceptNewLog feeds logs, onTick re-evaluates the
 * rule, isTriggerAlarm reads the result, and clear hands logs back and empties the window. An
 * aggregation rule needs its threshold count within the time rule's span. A real-time rule without
 * time rules fires on any log. The window must also keep its logs through Java serialization.
 */
package domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmevel.elog.common.entity.AlarmRule;
import com.garmevel.elog.common.entity.AlarmTimeRule;
import com.garmevel.elog.common.entity.ElogMsgDecorator;
import com.garmevel.elog.common.util.DateUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class LogTimeWindowTest {

    @Test
    public void aggregationAlarmsAtThresholdWithinTheWindowTime() {
        AlarmTimeRule timeRule = new AlarmTimeRule();
        timeRule.setAlarmTriggerThreshold(3);
        timeRule.setAlarmTriggerThresholdTime(60);
        AlarmRule rule = rule("AGGREGATION");
        rule.setAlarmTimeRuleList(Lists.newArrayList(timeRule));
        LogTimeWindow window = new LogTimeWindow(rule);
        long now = DateUtil.getGMTTime();

        window.acceptNewLog(log(now - 120)); // older than the 60 s window: not counted
        window.acceptNewLog(log(now));
        window.acceptNewLog(log(now));
        // isTriggerAlarm is read after each onTick; two logs inside the span stay below the
        // threshold of 3.
        window.onTick();
        assertFalse(window.isTriggerAlarm());

        window.acceptNewLog(log(now));
        window.onTick();
        assertTrue(window.isTriggerAlarm());
        // clear(3) gives back the three logs that met the threshold, and the window is left
        // holding none.
        assertEquals(3, window.clear(3).size());
        assertEquals(0, window.countWindowLog());
    }

    @Test
    public void realTimeRuleWithoutTimeRuleAlarmsOnOneLog() {
        LogTimeWindow window = new LogTimeWindow(rule("REAL_TIME"));
        assertFalse(window.isTriggerAlarm());
        // The log is an hour old and still fires: with no time rule, its age is not checked.
        window.acceptNewLog(log(DateUtil.getGMTTime() - 3600));
        window.onTick();
        assertTrue(window.isTriggerAlarm());
    }

    @Test
    public void windowSurvivesSerialization() throws Exception {
        LogTimeWindow window = new LogTimeWindow(rule("REAL_TIME"));
        window.acceptNewLog(log(DateUtil.getGMTTime()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(window);
        }
        // The copy keeps the log written with it, so one more log makes 2.
        LogTimeWindow copy = (LogTimeWindow) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        copy.acceptNewLog(log(DateUtil.getGMTTime()));
        assertEquals(2, copy.countWindowLog());
    }

    private static AlarmRule rule(String alarmType) {
        AlarmRule rule = new AlarmRule();
        rule.setId("r1");
        rule.setAlarmType(alarmType);
        return rule;
    }

    private static ElogMsgDecorator log(long collectTime) {
        return new ElogMsgDecorator(ImmutableMap.of("collectTime", String.valueOf(collectTime), "source", "x"));
    }
}
