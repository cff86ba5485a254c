/*
 * Loads a properties stream into a string map and serves typed lookups with defaults. There is one
 * shared instance, and each load adds to that same map. Keys from an earlier load stay unless a
 * later load overwrites them. The numeric getters parse the stored text on every call.
 */
package com.garmevel.elog.common.config;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import lombok.Data;

/**
 * Holds the key/value pairs of config.properties. It is a plain bean so that the topology can put
 * it into the storm config as JSON and each bolt can parse it back.
 */
@Data
public class ConfigReader implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by every caller in one JVM; ElogCoreConfig loads config.properties into it.
     */
    public static final ConfigReader instance = new ConfigReader();

    private Map<String, String> configs = Maps.newHashMap();

    /**
     * Reads the properties as UTF-8 and keeps every value trimmed; the stream is closed.
     */
    public void loadConfig(InputStream inputStream) {
        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            // A read failure becomes unchecked, so a caller sees loading fail at once.
            throw new IllegalStateException("load config fail", e);
        }
        for (String key : properties.stringPropertyNames()) {
            // Trimming lets a value such as " 5 " still parse in getIntValue.
            configs.put(key, properties.getProperty(key).trim());
        }
    }

    public String getStringValue(String key) {
        return configs.get(key);
    }

    public String getStringValue(String key, String defaultValue) {
        String value = configs.get(key);
        return value == null ? defaultValue : value;
    }

    public int getIntValue(String key, int defaultValue) {
        String value = configs.get(key);
        // A present but non-numeric value throws NumberFormatException; only a missing key yields
        // the default.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLongValue(String key, long defaultValue) {
        String value = configs.get(key);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public String getLineSeparator() {
        return System.lineSeparator();
    }
}
