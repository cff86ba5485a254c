/*
 * Boots the service context and then starts background work in a fixed order.
 */
package com.garmevel.elog.esearch;

import com.garmevel.elog.alarm.AlarmStarter;
import com.garmevel.elog.core.api.service.AlarmAccountGroupOptService;
import com.garmevel.elog.core.api.service.AlarmProcessorService;
import com.garmevel.elog.core.config.ElogCoreConfig;
import com.garmevel.elog.esearch.quartz.ElogSchedulerFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Start of the scheduler service: the Spring context of the services, the alarm server handed to
 * the alarm processor, and the Quartz scheduler with the index lifecycle tasks and the saved
 * search alarms. Runs until the JVM is stopped.
 */
public class ElogSchedulerStarter {

    public static void main(String[] args) {
        // main builds the context from ElogCoreConfig; start also accepts a context built
        // elsewhere.
        start(new AnnotationConfigApplicationContext(ElogCoreConfig.class));
    }

    public static void start(ApplicationContext context) {
        // The alarm processor is set before the scheduler starts, so it is in place before any
        // scheduled task can run.
        context.getBean(AlarmProcessorService.class)
                .setAlarmProcessor(AlarmStarter.start(context.getBean(AlarmAccountGroupOptService.class)));
        context.getBean(ElogSchedulerFactory.class).init(true);
    }
}
