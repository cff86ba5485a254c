/*
 * Holds the search cluster connection settings: addresses, one shared port, and separate hot and
 * warm node lists.
 */
package com.garmevel.elog.esearch.config.subconfig;

import lombok.Data;

import java.util.List;

@Data
public class ElogSearchConfig {
    private List<String> ips;
    private int port;
    private List<String> hotNodes;
    private List<String> warmNodes;
}
