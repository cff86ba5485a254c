/*
 * Loads the YAML settings once, during class initialization, into the public static config field
 * that other code reads directly.
 */
package com.garmevel.elog.esearch.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.base.Strings;
import lombok.Data;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class SearchConfigReader {

    private static final Logger log = LoggerFactory.getLogger(SearchConfigReader.class);

    private static ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

    public static SearchConfig config;

    static {
        try {
            // A non-empty property names a directory holding esearch-config.yaml; otherwise the
            // file is loaded from the classpath through the context class loader.
            String configPath = System.getProperty("elog.configPath");
            if (!Strings.isNullOrEmpty(configPath)) {
                log.info("log [esearch-config] config from system property [{}]", configPath);
                Path path = Paths.get(configPath, "esearch-config.yaml");
                config = mapper.readValue(path.toFile(), SearchConfig.class);
            } else {
                config = mapper.readValue(Thread.currentThread().getContextClassLoader().getResourceAsStream("esearch-config.yaml"), SearchConfig.class);
            }
        } catch (IOException e) {
            // Read failures are logged, then rethrown unchecked, so class initialization fails and
            // later uses of this class raise NoClassDefFoundError.
            log.error("", e);
            throw new RuntimeException(e);
        }
    }


}
