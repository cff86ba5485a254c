/*
 * Pairs an IP with its display label; Lombok adds no-arg and all-arg constructors.
 */
package com.garmevel.elog.core.api.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IpHostMappingBean {

    private String ip;

    /** 显示名, 形如 hostName(ip) */
    private String label;

}
