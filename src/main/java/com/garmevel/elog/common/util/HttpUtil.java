/*
 * Sends one form-encoded POST over HttpURLConnection and returns the response body. Every failure,
 * from a bad URL to a timeout, is logged and turned into null. Any request that gets an answer,
 * even with an error status, yields text.
 */
package com.garmevel.elog.common.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain HTTP calls to the alarm gateways.
 */
public class HttpUtil {

    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * Posts body (already form-encoded) and returns the response text, or null when no answer came.
     */
    public static String doPostWithForm(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // The call allows up to 5 seconds to connect and 10 seconds per read before it gives
            // up and returns null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so a 500 reply still
            // returns its body; a missing error body gives an empty string.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                String response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                log.info("POST {} -> {} {}", url, status, response);
                return response;
            }
        } catch (Exception e) {
            log.error("POST " + url + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
