/*
 * Small unrelated helpers: defaults for blank strings and ints, rebuilding a stored log line with
 * its exception trace, regex and name checks, bean property copying, zone lookup, null-safe
 * collection checks and classpath resource loading. Every method is static and keeps no state, and
 * checked exceptions from bean copying are rethrown wrapped in ElogCommonException.
 */
package com.garmevel.elog.common.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.garmevel.elog.common.exception.ElogCommonException;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;

public class ElogUtil {

    public static String getStringValue(String value, String defaultValue) {
        return Strings.isNullOrEmpty(value) ? defaultValue : value;
    }

    public static int parseInt(String str, int defaultValue) {
        if (Strings.isNullOrEmpty(str)) {
            return defaultValue;
        }
        // Only null or empty input falls back to the default; non-numeric text still throws
        // NumberFormatException.
        return Integer.parseInt(str);
    }

    public static String recoverLog(String content) {
        String result = "";
        if (Strings.isNullOrEmpty(content)) {
            return result;
        }
        try {
            // Text before the first "-#" is kept. The segment after it is read as a JSON object,
            // and its ExTrace value, if present, is appended. Segments after a second "-#" are
            // dropped.
            if (content.contains("-#")) {
                String[] contents = content.split("-#");
                result += contents[0];
                HashMap<String, String> map = JSON.parseObject(contents[1], HashMap.class);
                String trace = map.get("ExTrace");
                if (trace != null) {
                    result += trace;
                }
            } else {
                result = content;
            }
        } catch (Throwable e) {
            return content;
        }
        // Each '^' becomes a newline, so "a^b" turns into two lines.
        return result.replaceAll("\\^", "\\\n");
    }

    private static void addIndentBlank(StringBuilder sb, int indent) {
        for (int i = 0; i < indent; i++) {
            sb.append('\t');
        }
    }

    /**
     * 检查是否仅仅包含数字，英文字母，下划线，连字符
     *
     * @return true：由1到多个上述字符组成
     */
    public static final boolean checkStringMatcherWordAndUnderline(String input) {
        // An empty string fails the {1,} quantifier; the hyphen at the end of the character class
        // is taken literally.
        Pattern p = Pattern.compile("^[0-9a-zA-Z_-]{1,}$");
        Matcher matcher = p.matcher(input);
        return matcher.matches();
    }

    /**
     * 验证正则表达式是否合法
     */
    public static final boolean isRegexLegal(String regularExp) {
        try {
            // Only the regex syntax is checked; a compile failure turns into false.
            Pattern.compile(regularExp);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static final void copyProperties(Object dest, Object orig) {
        try {
            BeanUtils.copyProperties(dest, orig);
        } catch (IllegalAccessException e) {
            throw new ElogCommonException(e);
        } catch (InvocationTargetException e) {
            throw new ElogCommonException(e);
        }
    }

    public static final TimeZone getTimeZoneByZoneId(String timeZoneId) {
        return TimeZone.getTimeZone(ZoneId.of(timeZoneId));
    }

    public static final boolean isCollectionEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static final InputStream getClassPathResource(String classPathFileName) {
        // Uses the current thread's context class loader, and a missing resource yields null.
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(classPathFileName);
    }

}
