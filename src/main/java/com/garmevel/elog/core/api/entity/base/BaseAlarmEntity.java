/*
 * Base type carrying two alarm IDs; Lombok @Data generates accessors, equals and toString.
 */
package com.garmevel.elog.core.api.entity.base;

import lombok.Data;

@Data
public class BaseAlarmEntity {

    //告警在CMS告警中心的唯一键，修改时用于更改告警
    private String cmsAlarmId;
    //告警在RMS中告警规则的id,唯一区别告警
    private String rmsAlarmId;


}
