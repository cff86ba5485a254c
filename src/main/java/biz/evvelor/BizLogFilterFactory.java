/*
 * Builds regex-based routing filters for one application from the rules held in the shared static
 * map appNameFilterMap, which callers must fill before getFilter can return anything. Each call
 * creates new RegularExpressionFilter objects, so a rule change in the map shows up on the next
 * call. A DiscardFilter is also defined that never yields a topic.
 */
package biz.evvelor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.common.entity.BizLogFilterRule;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizLogFilterFactory {

    /**
     * Keyed by appName. It is a concurrent map, so it can be replaced or updated while other
     * threads call getFilter.
     */
    public static Map<String, List<BizLogFilterRule>> appNameFilterMap = Maps.newConcurrentMap();

    public static List<BizFilterInterface> getFilter(String appName, String appDomain) {
        List<BizFilterInterface> bizFilterInterfaceList = Lists.newArrayList();
        List<BizLogFilterRule> bizLogFilterRuleList = appNameFilterMap.get(appName);
        if(bizLogFilterRuleList != null &&  !bizLogFilterRuleList.isEmpty()) {
            for (BizLogFilterRule bizLogFilterRule : bizLogFilterRuleList) {
                String regularExpression = bizLogFilterRule.getExpression();
                String queueName = bizLogFilterRule.getQueueName();
                bizFilterInterfaceList.add(new RegularExpressionFilter(regularExpression, queueName));
            }
            return bizFilterInterfaceList;
        }
        // An unknown app or an empty rule list gives an empty list rather than null, so callers
        // can iterate without a null check.
        return Lists.newArrayListWithCapacity(0);
    }


    /**
     * 没有匹配到,丢弃
     */
    static class DiscardFilter implements BizFilterInterface{
        private static final Logger log = LoggerFactory.getLogger(DiscardFilter.class);
        @Override
        public String match(String srcLog) {
            // null is the interface's "no topic" answer, so every log handed to this filter gets
            // no route.
            return null;
        }
    }


}
