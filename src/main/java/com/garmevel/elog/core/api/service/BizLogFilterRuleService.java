/*
 * Filter rule access on CoreService, plus bulk deletion by application name that returns an int.
 */
package com.garmevel.elog.core.api.service;

import com.garmevel.elog.core.api.entity.BizLogFilterRule;

public interface BizLogFilterRuleService extends CoreService<BizLogFilterRule>{

    int deleteByAppName(String applicationName);

}
