/*
 * Checks that FalconTimeWindow judges a "func#N" strategy, with an operator and a threshold,
 * against the last N metric values ordered by timestamp, not by the order they were added.
 */
package domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmevel.elog.common.entity.FalconAlarmStrategy;
import com.garmevel.elog.common.entity.FalconMetricValue;

import org.junit.Test;

public class FalconTimeWindowTest {

    @Test
    public void strategiesJudgeTheLastNValuesInTimeOrder() {
        // in time order 100, 2, 4, 9: the last three are 2, 4, 9 (max 9, min 2, sum 15, avg 5)
        assertTrue(window("all#3", "<", "10").isTriggerAlarm());
        assertFalse(window("all#4", "<", "10").isTriggerAlarm());
        assertFalse(window("all#5", "<", "1000").isTriggerAlarm()); // fewer values than N
        assertTrue(window("max#3", "<=", "9").isTriggerAlarm());
        // The max of 2, 4 and 9 is 9, which meets <= 9 but not < 9.
        assertFalse(window("max#3", "<", "9").isTriggerAlarm());
        assertTrue(window("min#3", "=", "2").isTriggerAlarm());
        // Over all four values the min is 2, which is not > 3.
        assertFalse(window("min#4", ">", "3").isTriggerAlarm());
        assertTrue(window("sum#3", "=", "15").isTriggerAlarm());
        assertTrue(window("avg#3", ">=", "5").isTriggerAlarm());
        assertFalse(window("avg#3", ">", "5").isTriggerAlarm());
        assertFalse(window("last#3", "<", "10").isTriggerAlarm());
        assertFalse(window("all#3", "!=", "10").isTriggerAlarm());
    }

    /**
     * Values are added out of order so that only sorting by timestamp gives 100, 2, 4, 9; the
     * other strategy arguments stay fixed in every case.
     */
    private static FalconTimeWindow window(String func, String op, String rightValue) {
        FalconTimeWindow window = new FalconTimeWindow(
            new FalconAlarmStrategy("s1", "t1", "cpu.idle", "", func, op, rightValue, 0));
        // Sorted by timestamp, 1001 is 100, 1002 is 2, 1003 is 4 and 1004 is 9.
        String[][] timestampAndValue = {{"1002", "2"}, {"1001", "100"}, {"1004", "9"}, {"1003", "4"}};
        for (String[] tv : timestampAndValue) {
            FalconMetricValue value = new FalconMetricValue();
            value.setTimestamp(tv[0]);
            value.setValue(tv[1]);
            window.addMetrics(value);
        }
        return window;
    }
}
