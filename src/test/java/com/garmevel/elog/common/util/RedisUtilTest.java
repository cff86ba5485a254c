/*
 * Runs RedisUtil operations against a local Redis, using keys built from a per-run prefix.
 * config.properties is loaded first, and the util gets its JedisPool directly. One test covers
 * expiry, plain values, a list used as a queue, a set and counters. Cleanup deletes the five keys
 * and closes the pool.
 */
package com.garmevel.elog.common.util;

import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.google.common.collect.Lists;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.JedisPool;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * RedisUtil against the machine's Redis 127.0.0.1:6379.
 */
public class RedisUtilTest {

    /**
     * The %s slot takes a suffix; updateObject and getObject receive this format plus the suffix,
     * and the test expects them to use String.format(KEY, suffix) as the key.
     */
    private static final String KEY = "redis:" + UUIDHexGenerator.generate().substring(0, 8) + ":%s";

    private static JedisPool pool;

    private static RedisUtil redis;

    @BeforeClass
    public static void start() {
        ConfigReader.instance.loadConfig(RedisUtilTest.class.getClassLoader().getResourceAsStream("config.properties"));
        pool = new JedisPool("127.0.0.1", 6379);
        redis = new RedisUtil();
        redis.setJedisPool(pool);
    }

    @AfterClass
    public static void stop() {
        for (String suffix : new String[] {"obj", "plain", "queue", "set", "count"}) {
            redis.deleteItem(String.format(KEY, suffix));
        }
        pool.close();
    }

    @Test
    public void objectsAreStoredExpiredPushedAndPopped() throws Exception {
        String obj = String.format(KEY, "obj");
        // Expiry of 1 second; after the 2.1-second sleep below, the object must be gone.
        redis.updateObject(KEY, "obj", Collections.singletonMap("ip", "10.0.0.1"), 1);
        assertEquals("10.0.0.1", redis.getObject(KEY, "obj", java.util.Map.class).get("ip"));
        // ttl is positive while the key has an expiry with time left.
        assertTrue(redis.ttl(obj) > 0);
        Thread.sleep(2100);
        // The two-argument getObject takes the already formatted key.
        assertNull(redis.getObject(obj, java.util.Map.class));

        // the two-argument setEx stores without expiry
        String plain = String.format(KEY, "plain");
        redis.setEx(plain, 42L);
        assertEquals(Long.valueOf(42), redis.getLongValue(plain));
        // Redis reports a TTL of -1 for a key that exists without an expiry.
        assertEquals(Long.valueOf(-1), redis.ttl(plain));
        // The test expects null for an empty key.
        assertNull(redis.setEx("", 1L));

        String queue = String.format(KEY, "queue");
        // lpush adds 1 and then 2 at the head and rpop takes from the tail, so items come out in
        // insertion order; the third pop on the empty list gives null.
        assertTrue(redis.lpush(queue, Lists.newArrayList(1, 2)));
        assertEquals(Integer.valueOf(1), redis.rpop(queue, Integer.class));
        assertEquals(Integer.valueOf(2), redis.rpop(queue, Integer.class));
        assertNull(redis.rpop(queue, Integer.class));

        String set = String.format(KEY, "set");
        // saddString returns how many members were new, 2 here.
        assertEquals(2, redis.saddString(set, Lists.newArrayList("a", "b")));
        assertEquals(2, redis.scard(set));
        // Asking for 5 members from a set of 2 returns only 2 and empties the set.
        assertEquals(2, redis.batchSpop(set, 5).size());
        assertEquals(0, redis.scard(set));

        // incr on a missing key starts from 0 and gives 1; incrBy 10 then gives 11.
        assertEquals(1, redis.incr(String.format(KEY, "count")));
        assertEquals(11, redis.incrBy(String.format(KEY, "count"), 10));
    }
}
