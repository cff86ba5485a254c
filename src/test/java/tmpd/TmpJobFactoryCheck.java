package tmpd;

import com.garmevel.elog.core.config.ElogCoreConfig;
import com.garmevel.elog.esearch.quartz.ElogJobFactory;
import com.garmevel.elog.esearch.task.*;
import org.junit.Test;
import org.quartz.*;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import static org.junit.Assert.*;

public class TmpJobFactoryCheck {
    @Test
    public void check() throws Exception {
        AnnotationConfigApplicationContext c = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
        ElogJobFactory f = c.getBean(ElogJobFactory.class);
        Job a = f.newJob(new TriggerFiredBundle(JobBuilder.newJob(ElogIndexRolloverTask.class).build(), new SimpleTriggerImpl(), null, false, null, null, null, null), null);
        assertSame(c.getBean(ElogIndexRolloverTask.class), a);
        Job b = f.newJob(new TriggerFiredBundle(JobBuilder.newJob(ElogIndexShrinkTask.class).build(), new SimpleTriggerImpl(), null, false, null, null, null, null), null);
        java.lang.reflect.Field fld = TaskHolder.class.getDeclaredField("rolloverTaskRecordService");
        fld.setAccessible(true);
        assertNotNull(fld.get(b));
        System.out.println("JOBFACTORY OK " + b);
    }
}
