/*
 * Runs one work item for each element of a collection on the inherited task executor and then
 * waits on a latch sized to the collection. action sets the latch and description and feeds every
 * element to a CountDownConsumer. The consumer's accept submits a job that builds the element's
 * CountDownWork and runs it with the shared latch. The wait is then handed to SearchThreadHelper
 * with the count and description.
 */
package com.garmevel.elog.esearch.helper;

import com.garmevel.elog.common.exception.ElogCommonException;
import com.garmevel.elog.esearch.task.work.CountDownWork;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountDownHelper<T> extends CountDownExecutor {

    private static final Logger log = LoggerFactory.getLogger(CountDownHelper.class);

    public static final CountDownHelper create() {
        return new CountDownHelper<>();
    }

    private CountDownHelper() {
    }

    /**
     * An empty collection gives a zero latch and no submissions. The consumer reads the latch of
     * the helper it was created from, so it must come from this same instance.
     */
    public void action(Collection<T> dataCollection, CountDownConsumer consumer, String desc) {
        int countDownSize = dataCollection.size();
        log.info("countDown: {} countDownSize: {}", desc, countDownSize);
        // The latch is created before any submission, so every job sees it; a later call replaces
        // it for jobs still running.
        countDownLatch = new CountDownLatch(countDownSize);
        this.desc = desc;
        dataCollection.forEach(consumer);
        SearchThreadHelper.timOutCountDownLatchSetting(countDownLatch, countDownSize, desc);
    }

    public abstract class CountDownConsumer<T> implements Consumer<T> {
        @Override
        public final void accept(T t) {
            try {
                CountDownHelper.this.submitWork(() -> {
                    this.acceptData(t).execute(CountDownHelper.this.countDownLatch);
                });
            } catch (Exception e) {
                // Wrapping in an unchecked exception stops forEach, so the remaining elements are
                // not submitted and the latch wait is never reached.
                throw new ElogCommonException(e);
            }
        }

        public abstract CountDownWork acceptData(T t);
    }
}
