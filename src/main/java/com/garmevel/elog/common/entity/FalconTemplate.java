/*
 * Two-ID Lombok bean; parentId links a template to its parent's id.
 */
package com.garmevel.elog.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A falcon template and its parent template.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FalconTemplate {
    private String id;
    private String parentId;
}
