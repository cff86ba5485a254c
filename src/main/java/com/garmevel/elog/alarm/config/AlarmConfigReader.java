/*
 * Parses the classpath resource alarm-config.yaml into a single public static AlarmConfig when the
 * class initialises, so callers such as the CMS service read settings directly from that field.
 */
package com.garmevel.elog.alarm.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class AlarmConfigReader {

    /**
     * Jackson's mapper over a YAML factory reads YAML syntax but binds it to bean properties as it
     * would JSON.
     */
    private static ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    public static AlarmConfig alarmConfig;

    static {
        try {
            // Loaded once at class initialisation; an I/O failure fails the class initialisation.
            alarmConfig = mapper.readValue(Thread.currentThread().getContextClassLoader().getResourceAsStream("alarm-config.yaml"), AlarmConfig.class);
        } catch (IOException e) {
            log.error("read elog-monitor config file alarm-config.yaml got an exception", e);
            throw new IllegalStateException("cannot read alarm-config.yaml", e);
        }
    }

}
