/*
 * Checks that RegularExpressionFilter returns its target name for a line that has a pattern match
 * anywhere in it, and null for a line without one.
 */
package biz.evvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RegularExpressionFilterTest {

    @Test
    public void routesOnlyLinesThatContainAMatch() {
        BizFilterInterface filter = new RegularExpressionFilter("order-\\d+ failed", "order_errors");
        assertEquals("order_errors", filter.match("2026-12-15 ERROR order-42 failed at step 3"));
        assertNull(filter.match("2026-12-15 INFO order-42 done"));
    }
}
