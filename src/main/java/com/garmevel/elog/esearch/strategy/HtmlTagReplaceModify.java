/*
 * Escapes HTML tags in field values through ElogSearchUtil. With no field names added, every
 * non-empty field of the record is escaped.
 */
package com.garmevel.elog.esearch.strategy;

import com.garmevel.elog.esearch.util.ElogSearchUtil;

public class HtmlTagReplaceModify extends AbstractResultFieldModify {


    public HtmlTagReplaceModify() {

    }

    @Override
    public String modify(String objBefore) {
        return ElogSearchUtil.escapeStringFromHtmlTag(objBefore);
    }
}
