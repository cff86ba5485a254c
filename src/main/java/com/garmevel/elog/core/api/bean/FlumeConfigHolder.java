/*
 * Lombok data holder for two config strings.
 */
package com.garmevel.elog.core.api.bean;

import lombok.Data;

@Data
public class FlumeConfigHolder {

    private String sharedConfig;

    private String diffConfig;

    /**
     * Both strings start empty rather than null.
     */
    public FlumeConfigHolder() {
        sharedConfig = "";

        diffConfig = "";
    }
}
