package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class RMSAlarmConfig {

    private String id;
}
