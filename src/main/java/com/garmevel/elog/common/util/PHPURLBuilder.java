/*
 * Recursion walks each value. Maps and lists extend the key with a bracketed part, and anything
 * else is written as one encoded pair.
 */
package com.garmevel.elog.common.util;

import com.garmevel.elog.common.exception.ElogCommonException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Form bodies as PHP's http_build_query writes them: nested maps and lists become keys such as
 * data[0][channel]; keys and values are URL-encoded, null values left out.
 */
public class PHPURLBuilder {

    public static String httpBuildQuery(Map<String, ?> map, String encoding) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            append(body, entry.getKey(), entry.getValue(), encoding);
        }
        return body.toString();
    }

    /**
     * Example: key data with [{channel=rtx, title=a b}] gives
     * data%5B0%5D%5Bchannel%5D=rtx&data%5B0%5D%5Btitle%5D=a+b, since URLEncoder escapes brackets
     * and writes spaces as plus signs. An empty map or list writes nothing.
     */
    private static void append(StringBuilder body, String key, Object value, String encoding) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                append(body, key + "[" + entry.getKey() + "]", entry.getValue(), encoding);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                append(body, key + "[" + i + "]", list.get(i), encoding);
            }
        } else if (value != null) {
            // The separator depends only on whether a pair was already written, so skipped nulls
            // never leave a stray ampersand.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(encode(key, encoding)).append('=').append(encode(value.toString(), encoding));
        }
    }

    private static String encode(String text, String encoding) {
        try {
            return URLEncoder.encode(text, encoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name surfaces as an unchecked ElogCommonException.
            throw new ElogCommonException(e);
        }
    }
}
