package com.garmevel.elog.esearch.task;

import com.garmevel.elog.core.api.service.LogFormatService;

import org.quartz.JobDataMap;

public class ElogTemplateUpdateTask extends AbstractElogIndexJob {

    public LogFormatService logFormatService;

    @Override
    protected void process(JobDataMap jobDataMap) {

    }
}
