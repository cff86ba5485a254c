/*
 * Registers two instances of one standard MBean class with JMXUtil. It then reads the attribute
 * back from the platform server, checking both the object name that registration builds and that
 * the first instance is the one kept.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class JMXUtilTest {

    /**
     * Standard MBean rule: a public interface named after the class plus MBean, so getCount
     * becomes the attribute Count.
     */
    public interface CounterMBean {
        int getCount();
    }

    public static class Counter implements CounterMBean {
        private final int count;

        Counter(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }
    }

    @Test
    public void registersUnderPackageNameAndKeepsTheFirstInstance() throws Exception {
        JMXUtil.register(new Counter(1));
        // Same class means the same object name; the second register leaves the first instance in
        // place.
        JMXUtil.register(new Counter(2));
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // The object name is expected as elog.util with type set to the simple class name.
        assertEquals(1, mbs.getAttribute(new ObjectName("elog.util:type=Counter"), "Count"));
    }
}
