package com.garmevel.elog.common.entity;

import lombok.Data;

/**
 * A falcon template and its parent template.
 */
@Data
public class FalconTemplate {
    private String id;
    private String parentId;
}
