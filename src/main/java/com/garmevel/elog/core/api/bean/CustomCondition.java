/*
 * Lombok data holder with a field key, a term, and gte and lte strings.
 */
package com.garmevel.elog.core.api.bean;

import lombok.Data;

@Data
public class CustomCondition {
    private String fieldKey;
    private String term;
    private String gte;
    private String lte;
}
