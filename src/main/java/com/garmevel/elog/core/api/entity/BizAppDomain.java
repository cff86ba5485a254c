/*
 * Application domain, an id plus a name, which applications point to.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class BizAppDomain {

    private String id;

    /** 应用域名称 */
    private String name;
}
