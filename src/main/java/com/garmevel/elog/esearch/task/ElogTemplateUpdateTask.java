/*
 * Rebuilds the custom index templates from the configured log formats. For each format it loads
 * the field list once, then maps every app name from that format's collect configs to that list.
 * The whole map is passed to ElogIndexTemplateService in a single call. Apps that have no collect
 * config do not appear in the map.
 */
package com.garmevel.elog.esearch.task;

import com.google.common.collect.Maps;
import com.garmevel.elog.core.api.entity.LogFormatField;
import com.garmevel.elog.core.api.service.LogCollectConfigService;
import com.garmevel.elog.core.api.service.LogFormatFieldService;
import com.garmevel.elog.core.api.service.LogFormatService;
import com.garmevel.elog.esearch.service.ElogIndexTemplateService;

import java.util.List;
import java.util.Map;

import org.quartz.JobDataMap;
import org.springframework.beans.factory.annotation.Autowired;

public class ElogTemplateUpdateTask extends AbstractElogIndexJob {

    @Autowired
    public LogFormatService logFormatService;

    @Autowired
    private LogFormatFieldService logFormatFieldService;

    @Autowired
    private LogCollectConfigService logCollectConfigService;

    @Autowired
    private ElogIndexTemplateService elogIndexTemplateService;

    /**
     * Puts the custom template of every app that has a collect config, from its log format's fields.
     */
    @Override
    protected void process(JobDataMap jobDataMap) {
        // Keyed by app name. If configs of two formats name the same app, the format iterated
        // later overwrites the earlier entry.
        Map<String, List<LogFormatField>> appFields = Maps.newHashMap();
        logFormatService.getAllLogFormat().forEach(logFormat -> {
            List<LogFormatField> fields = logFormatFieldService.getAllFieldByLogFormatId(logFormat.getId());
            logCollectConfigService.getLogCollectConfigByFormatId(logFormat.getId())
                    .forEach(logCollectConfig -> appFields.put(logCollectConfig.getAppName(), fields));
        });
        elogIndexTemplateService.createCustomIndexTemplate(appFields);
    }
}
