/*
 * Turns line breaks into <br> and then tab characters into five non-breaking spaces, so a value
 * displays as HTML.
 */
package com.garmevel.elog.esearch.strategy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewLineReplaceModify extends AbstractResultFieldModify {

    private static final String HTML_NEWLINE_CHAR = "<br>";
    private static final String HTML_BLANK_CHAR = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    /**
     * "\r\n" and "\n\r" are tried before the single characters, so "a\r\nb" becomes "a<br>b" and
     * not "a<br><br>b". The literal text backslash-n also matches.
     */
    private static final Pattern newLinePattern = Pattern.compile("(\\r\\n|\\n\\r|\\r|\\n|\\\\n)");
    private static final Pattern tabPattern = Pattern.compile("(\\t)");


    @Override
    public String modify(String objBefore) {
        Matcher matcher = newLinePattern.matcher(objBefore);
        String objAfter = matcher.replaceAll(HTML_NEWLINE_CHAR);
        //再处理制表符
        Matcher tabMatcher = tabPattern.matcher(objAfter);
        objAfter = tabMatcher.replaceAll(HTML_BLANK_CHAR);
        return objAfter;
    }
}
