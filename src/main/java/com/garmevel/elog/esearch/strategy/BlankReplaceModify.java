package com.garmevel.elog.esearch.strategy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlankReplaceModify extends AbstractResultFieldModify {

    /**
     * Matches any whitespace character and also the literal text backslash-t. Each match becomes
     * two non-breaking spaces, for example "a b" -> "a&nbsp;&nbsp;b".
     */
    private static final Pattern blankPattern = Pattern.compile("(\\s|\\t|\\\\t)");
    private static final String HTML_BLANK_CHAR = "&nbsp;&nbsp;";

    @Override
    public String modify(String objBefore) {
        Matcher matcher =blankPattern.matcher(objBefore);
        return matcher.replaceAll(HTML_BLANK_CHAR);
    }
}
