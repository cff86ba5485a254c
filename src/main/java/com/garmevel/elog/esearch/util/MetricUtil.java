/*
 * Creates Dropwizard meters and counters that report themselves to the SLF4J log every 5 seconds,
 * with rates in events per second and durations in milliseconds.
 */
package com.garmevel.elog.esearch.util;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;

import java.util.concurrent.TimeUnit;

public class MetricUtil {
    /**
     * 默认每隔5s打印一次日志打印的数量
     */
    public static final Meter getLogMetric(){
        // Names the metric after the calling thread, so each thread's log lines carry its own
        // thread name.
        return getLogMetric(Thread.currentThread().getName());
    }

    /**
     * Each call builds its own registry and starts its own reporter. Two calls with the same name
     * give two independent metrics, each logged separately, and nothing here stops a reporter.
     */
    public static final Meter getLogMetric(String metricName){
        MetricRegistry metrics = new MetricRegistry();
        Slf4jReporter logReport = Slf4jReporter
                .forRegistry(metrics)
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .build();
        logReport.start(5, TimeUnit.SECONDS);
        return metrics.meter(metricName);
    }

    public static final Counter getLogCounterMetric(){
        return getLogCounterMetric(Thread.currentThread().getName());
    }

    public static final Counter getLogCounterMetric(String metricName){
        MetricRegistry metrics = new MetricRegistry();
        Counter counter = metrics.counter(metricName);

        Slf4jReporter logReport = Slf4jReporter
                .forRegistry(metrics)
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .build();
        logReport.start(5, TimeUnit.SECONDS);
        return counter;
    }
}
