/*
 * Forwards its delay, period and unit unchanged to the core Timer, giving spouts and bolts a local
 * type with the same behaviour.
 */
package spout.base;

import java.util.concurrent.TimeUnit;

/**
 * The spouts' and bolts' name for {@link com.garmevel.elog.core.api.util.Timer}.
 */
public class Timer extends com.garmevel.elog.core.api.util.Timer {

    public Timer(long delay, long period, TimeUnit timeUnit) {
        super(delay, period, timeUnit);
    }
}
