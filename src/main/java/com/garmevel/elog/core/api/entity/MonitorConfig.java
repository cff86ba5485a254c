package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class MonitorConfig {

    private String id;
}
