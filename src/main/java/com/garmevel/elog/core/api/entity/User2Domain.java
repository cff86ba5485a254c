/*
 * Link row joining one user to one application domain by ID.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class User2Domain {

    private String id;

    private String userId;

    private String domainId;
}
