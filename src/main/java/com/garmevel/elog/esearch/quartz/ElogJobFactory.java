/*
 * Supplies Quartz with job instances taken from the Spring context. newJob reads the job class
 * from the fired trigger's JobDetail, and getJob returns the single matching bean. When there is
 * no such bean, or several, it builds a fresh instance through the autowire-capable factory, so
 * the job's dependencies are injected either way.
 */
package com.garmevel.elog.esearch.quartz;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Gives Quartz its jobs from Spring: the bean of the job class when there is one, otherwise a new
 * instance with its fields autowired.
 */
@Component
public class ElogJobFactory implements JobFactory {

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) throws SchedulerException {
        try {
            return getJob(bundle.getJobDetail().getJobClass());
        } catch (BeansException e) {
            // Spring's unchecked BeansException is wrapped in SchedulerException, the exception
            // newJob declares, with the job key in the message.
            throw new SchedulerException("cannot create job " + bundle.getJobDetail().getKey(), e);
        }
    }

    private <T extends Job> T getJob(Class<T> jobClass) {
        return applicationContext.getBeanProvider(jobClass)
                .getIfUnique(() -> applicationContext.getAutowireCapableBeanFactory().createBean(jobClass));
    }
}
