/*
 * Wraps the base search invocation handler so that, after the target method returns, each log row
 * in the result is passed to every configured field modifier, in array order. A Map result is read
 * through its "rows" entry, and a List result is taken as the rows themselves. Any other result is
 * returned untouched. Rows are changed in place, so the object returned is the one the target
 * produced.
 */
package com.garmevel.elog.esearch.proxy;

import com.garmevel.elog.esearch.strategy.IResultFieldModify;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 搜索代理
 *
 */
public class ElogSearchInvocationHandler extends ElogBaseSearchInvocationHandler {

    private static final Logger log = LoggerFactory.getLogger(ElogSearchInvocationHandler.class);

    private IResultFieldModify[] resultFieldModifies;

    public ElogSearchInvocationHandler(Object target, IResultFieldModify[] resultFieldModifyList) {
        super(target);
        this.resultFieldModifies = resultFieldModifyList;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The base handler makes the real call; rows are only modified afterwards.
        Object result = super.invoke(proxy, method, args);
        List<Map<String, Object>> logList = null;
        if (result instanceof Map) {
            logList = (List<Map<String, Object>>) ((Map) result).get("rows");
        } else if (result instanceof List) {
            logList = (List<Map<String, Object>>) result;
        } else {
            return result;
        }
        // A null modifier array skips all post-processing.
        if (null != resultFieldModifies) {
            for (Map<String, Object> logMap : logList) {
                for (IResultFieldModify resultFieldModify : resultFieldModifies) {
                    resultFieldModify.doModify(logMap);
                }
            }
        }
        return result;
    }
}
