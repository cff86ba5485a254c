/*
 * Emits exception log entries on demand: test1 runs 1000 iterations, and each one provokes three
 * failures and logs each with its iteration number and stack trace.
 */
package com.garmevel.elog.core.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 日志生成服务类
 */
@Service
public class LogGeneratorService {

    private static final Logger log = LoggerFactory.getLogger(LogGeneratorService.class);
    public void test1() {
        String s = null;
        String[] array = new String[0];
        for (int i = 0; i < 1000; i++) {
            try {
                // s is null, so this always throws NullPointerException. It is logged at info
                // level, while the other two are logged at error level.
                s.toString();
            } catch (Exception e) {
                // 记录异常
                log.info(" generator test log test1 - " + i, e);
            }
            try {
                // The array has length 0, so index 1 always throws ArrayIndexOutOfBoundsException.
                String s1 = array[1];
            } catch (Exception e) {
                // 记录异常
                log.error(" generator test log test - " + i, e);
            }
            try {
                int i1 = 0;
                // Integer division by zero always throws ArithmeticException.
                int i2 = 100 / i1;
            } catch (Exception e) {
                // 记录异常
                log.error(" generator test log test3 - " + i, e);
            }
        }
    }
}
