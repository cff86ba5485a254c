/*
 * Routes a log line to one fixed topic when a regular expression occurs anywhere in it.
 */
package biz.evvelor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 基于正则表达式的路由
 */
public class RegularExpressionFilter implements BizFilterInterface {
    private String regularExpression;
    private String queueName;

    public RegularExpressionFilter(String regularExpression, String queueName) {
        this.regularExpression = regularExpression;
        this.queueName = queueName;
    }

    @Override
    public String match(String srcLog) {
        // The pattern is recompiled on every call. find() accepts a match anywhere in the line,
        // e.g. expression ERROR matches "x ERROR y". A null line or an invalid expression throws
        // instead of returning null.
        Matcher res = Pattern.compile(regularExpression).matcher(srcLog);
        if (res.find()){
            return queueName;
        }
        return null;
    }
}
