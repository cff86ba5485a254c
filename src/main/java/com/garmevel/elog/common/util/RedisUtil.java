/*
 * Wraps a Jedis connection pool with typed helpers for Redis strings, hashes, sets, lists,
 * counters and TTLs, storing objects as fastjson JSON text. Each operation borrows a connection
 * from jedisPool, runs its commands, and hands the connection back through close in a finally
 * block. Failures are logged and rethrown wrapped in RuntimeException. Most successful operations
 * then call logQuerySlow, which warns when the elapsed time passes the configured threshold.
 * jedisPool has no initializer, so it must be set through the Lombok-generated setter before any
 * call; otherwise getResource fails inside the try and surfaces as a RuntimeException.
 */
package com.garmevel.elog.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmevel.elog.common.config.ConfigReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

@Data
public class RedisUtil {

    private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);
    private JedisPool jedisPool;

    /**
     * Slow-query threshold in milliseconds, compared with currentTimeMillis differences. It is
     * read once per instance from the "redis_slow_query_delta" setting, with 200 passed as the
     * default.
     */
    private long Redis_Slow_Query_Delta = ConfigReader.instance.getLongValue("redis_slow_query_delta",200L);

    /**
     * Despite the name, no expiry is set: the JSON text goes to the String overload, which issues
     * a plain SET. An empty key or a null object returns null without contacting Redis.
     */
    public String setEx(String key, Object object) {
        if (StringUtils.isNotEmpty(key) && object != null) {
            String objStr = JSONObject.toJSONString(object);
            // objStr is a String, so overload resolution picks setEx(String, String) rather than
            // recursing into this method.
            return setEx(key, objStr);
        } else {
            return null;
        }
    }

    /**
     * Same guard as the two-argument version, but the JSON is stored with an expiry of expireTime
     * seconds.
     */
    public String setEx(String key, Object object, int expireTime) {
        if (StringUtils.isNotEmpty(key) && object != null) {
            String objStr = JSONObject.toJSONString(object);
            return setEx(key, objStr, expireTime);
        } else {
            return null;
        }
    }

    /**
     * Issues SETEX, so the value expires after time seconds. The slow-query log includes the full
     * value.
     */
    public String setEx(String key, String value, int time) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        String result = null;
        try {
            jedis = jedisPool.getResource();
            result = jedis.setex(key, time, value);
        } catch (Throwable e) {
            log.error(String.format("Redis error setEx,key = %s,value = %s", key, value), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "setEx", key, value);
        return result;
    }


    /**
     * Plain SET with no expiry; any existing TTL on the key is replaced.
     */
    public String setEx(String key, String value) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        String result = null;
        try {
            jedis = jedisPool.getResource();
            result = jedis.set(key, value);
        } catch (Throwable e) {
            log.error(String.format("Redis error setEx,key = %s,value = %s", key, value), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "setEx", key, value);
        return result;
    }


    /**
     * Reads one hash field and parses it from JSON into tClass, so the field must hold JSON
     * written by the same shape of object.
     */
    public <T> T hgetObject(String key, String field, Class<T> tClass) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        T result = null;
        try {
            jedis = jedisPool.getResource();
            String s = jedis.hget(key, field);
            result = JSONObject.parseObject(s, tClass);
        } catch (Throwable e) {
            log.error(String.format("Redis error hgetObject,key = %s,field = %s", key, field), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "hgetObject", key);
        return result;
    }

    /**
     * Goes through getObject, so the stored text must be a JSON number such as "5"; an absent key
     * gives null.
     */
    public Integer getIntValue(String key){
        return getObject(key,Integer.class);
    }

    public Long getLongValue(String key){
        return getObject(key,Long.class);
    }


    /**
     * Returns the raw field text with no JSON parsing.
     */
    public String hget(String key, String field) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        String result = null;
        try {
            jedis = jedisPool.getResource();
            result = jedis.hget(key, field);
        } catch (Throwable e) {
            log.error(String.format("Redis error hgetObject,key = %s,field = %s", key, field), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "hget", key);
        return result;
    }


    /**
     * Returns the Redis HSET reply: 1 when the field is new, 0 when an existing field was
     * overwritten.
     */
    public Long hset(String key,String field,String value ) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        Long result = 0L;
        try {
            jedis = jedisPool.getResource();
            result = jedis.hset(key, field, value);
        } catch (Throwable e) {
            log.error(String.format("Redis error hset,key = %s,field = %s", key, field));
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "hset", key);
        return result;
    }


    /**
     * Reads a string key and parses it as JSON into tClass.
     */
    public <T> T getObject(String key, Class<T> tClass) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        T result = null;
        try {
            jedis = jedisPool.getResource();
            String s = jedis.get(key);
            // An absent or empty value returns null straight away. The finally block still returns
            // the connection, but this path skips the slow-query log.
            if (StringUtils.isEmpty(s)) {
                return null;
            }
            result = JSONObject.parseObject(s, tClass);
        } catch (Throwable e) {
            log.error(String.format("Redis error getObject,key = %s", key), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "getObject", key);
        return result;
    }


    public String get(String key) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        String result = null;
        try {
            jedis = jedisPool.getResource();
            result = jedis.get(key);
        } catch (Throwable e) {
            log.error(String.format("Redis error get,key = %s", key), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "get", key);
        return result;
    }


    /**
     * Returns the Redis TTL in seconds: -2 for a missing key, -1 for a key with no expiry. Only
     * Exception is caught, so Errors propagate unwrapped.
     */
    public Long ttl(String key) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        Long result = 0L;
        try {
            jedis = jedisPool.getResource();
            result = jedis.ttl(key);
        } catch (Exception e) {
            log.error(String.format("Redis Error,key=%s", key), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "ttl", key);
        return result;

    }


    /**
     * Redis treats an absent key as 0, so the first incr on a new key returns 1.
     */
    public long incr(String key) {
        return incrBy(key, 1L);
    }

    public long incrBy(String key, long value) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        Long result = 0L;
        try {
            jedis = jedisPool.getResource();
            result = jedis.incrBy(key, value);
        } catch (Exception e) {
            log.error(String.format("Redis Error,key=%s,val=%s", key, value), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "incrBy", key, value);
        return result;
    }


    /**
     * Returns 1 if the member was added and 0 if it was already present.
     */
    public Long sadd(String key, String value) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        Long result = null;
        try {
            jedis = jedisPool.getResource();
            result = jedis.sadd(key, value);
        } catch (Exception e) {
            log.error(String.format("Redis Error,key=%s,val=%s", key, value), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "sadd", key, value);
        return result;
    }

    /**
     * Each element is JSON-serialized before a connection is borrowed. String elements therefore
     * gain quotes: "a" is stored as "\"a\"", which differs from what saddString or sadd(String,
     * String) store. The result counts only newly added members, so duplicates add nothing.
     */
    public <T> Long sadd(String key, List<T> list) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        Long result = null;
        String[] values = null;
        try {
             values = new String[list.size()];
            for (int i = 0; i <list.size(); i++) {
                values[i] = JSON.toJSONString(list.get(i));
            }
            jedis = jedisPool.getResource();
            result = jedis.sadd(key, values);
        } catch (Exception e) {
            log.error(String.format("Redis sadd Error,key=%s,val=%s", key, Arrays.toString(values)), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "sadd list", key, Arrays.toString(values));
        return result;
    }


    /**
     * Stores the strings as-is, without JSON encoding. An empty list sends SADD with no members,
     * which Redis rejects, so the call throws.
     */
    public long saddString(String key, List<String> list) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        long result = 0;
        try {
            jedis = jedisPool.getResource();
            result = jedis.sadd(key, list.toArray(new String[list.size()]));
        } catch (Exception e) {
            log.error(String.format("Redis sadd Error,key=%s,val=%s", key, list), e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "sadd list", key, list);
        return result;
    }


    /**
     * Pops up to size random members one SPOP at a time, so the pops are not atomic and other
     * clients can interleave. If the set runs out, it returns the shorter list gathered so far. A
     * size of zero or less returns an empty list. No slow-query logging is done here.
     */
    public List<String> batchSpop(String key, int size) {
        Jedis jedis = null;
        List<String> result = new ArrayList<String>();
        try {
            jedis = jedisPool.getResource();
            for (int i = 0; i < size; i++) {
                String value = jedis.spop(key);
                if (StringUtils.isEmpty(value)) {
                    log.warn("there is no more virtualPhone in redis pool.[{},{}]", key, size);
                    return result;
                }
                result.add(value);
            }
            return result;

        } catch (Exception e) {
            log.error("redis error", e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
    }

    /**
     * Returns one random member removed from the set, or null when the set is empty or missing.
     */
    public String spop(String key) {
        Jedis jedis = null;
        String value = null;
        long startTime = System.currentTimeMillis();
        try {
            jedis = jedisPool.getResource();
            value = jedis.spop(key);
        } catch (Exception e) {
            log.error("redis error", e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "spop", key);
        return value;
    }

    /**
     * Returns the number of keys deleted: 1 if the key existed, 0 otherwise.
     */
    public Long deleteItem(String key) {
        Jedis jedis = null;
        Long value = null;
        long startTime = System.currentTimeMillis();
        try {
            jedis = jedisPool.getResource();
            value = jedis.del(key);
        } catch (Exception e) {
            log.error("redis error", e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "deleteItem", key);
        return value;
    }

    /**
     * Returns the set's member count; a missing key yields 0.
     */
    public long scard(String key) {
        Jedis jedis = null;
        long len = 0L;
        long startTime = System.currentTimeMillis();
        try {
            jedis = jedisPool.getResource();
            len = jedis.scard(key);
        } catch (Exception e) {
            log.error("redis error", e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "scard", key);
        return len;
    }


    /**
     * Serializes each element to JSON and pushes all of them at the list head with one LPUSH.
     * LPUSH puts the last element at the head, so lpush [a, b] followed by rpop returns a, giving
     * FIFO order.
     */
    public <T> boolean lpush(String key, List<T> value) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        long beforeLen = 0;
        long afterLen = 0;
        try {
            jedis = jedisPool.getResource();
            // LLEN and LPUSH are separate commands, so a concurrent push between them makes the
            // result false. Example: length 3, pushing 2 elements gives 5 and returns true, but
            // another client's push in between gives 6 and returns false.
            beforeLen = jedis.llen(key);

            List<String>  strings = new ArrayList<>();
            for (T t : value) {
                strings.add(JSON.toJSONString(t));
            }
            afterLen = jedis.lpush(key,strings.toArray(new String[0]));
        } catch (Exception e) {
            log.error("redis error", e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "lpush", key);
        // true when the list grew by exactly the number of pushed elements
        return (beforeLen + value.size()) == afterLen;
    }

    /**
     * Removes the tail element and parses it as JSON into clazz; an empty or missing list returns
     * null.
     */
    public <T> T rpop(String key,Class<T> clazz) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        String valueString = null;
        try {
            jedis = jedisPool.getResource();
            valueString = jedis.rpop(key);
        } catch (Exception e) {
            log.error("redis error", e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "lpush", key);
        if(StringUtils.isEmpty(valueString)){
            return null;
        }
        // Parsing happens after the connection is returned and outside the try, so a parse failure
        // propagates unwrapped and is not logged here.
        return JSON.parseObject(valueString,clazz);
    }

    /**
     * Returns 1 if the member was removed, 0 if it was absent.
     */
    public Long srem(String key,String value) {
        Jedis jedis = null;
        long startTime = System.currentTimeMillis();
        Long srem = null;
        try {
            jedis = jedisPool.getResource();
            srem = jedis.srem(key,value);
        } catch (Exception e) {
            log.error("redis error", e);
            throw new RuntimeException(e);
        } finally {
            close(jedis);
        }
        logQuerySlow(startTime, "srem", key,value);
        return srem;
    }


    /**
     * Closing a pooled Jedis hands it back to its pool rather than dropping the socket.
     */
    private static void close(Jedis jedis) {
        if (jedis != null) {
            jedis.close();
        }
    }


    /**
     * The elapsed time is read twice, so the printed cost can slightly exceed the value compared.
     * Example: with a threshold of 200 and 350 ms elapsed, setEx logs "Redis slow query cost
     * Time=[350] setEx,key,value".
     */
    private void logQuerySlow(long startTime, Object... args) {
        if (System.currentTimeMillis() - startTime > Redis_Slow_Query_Delta) {
            StringBuilder sb = new StringBuilder( String.format("Redis slow query cost Time=[%s] ", System.currentTimeMillis() - startTime));
            for (int i = 0; (args != null) && (i < args.length); i++) {
                sb.append(args[i].toString()).append(",");
            }
            // Drops the trailing comma after the last argument. With no arguments it drops the
            // space after the closing bracket instead.
            sb.deleteCharAt(sb.length() - 1);
            log.warn(sb.toString());
        }
    }


    /**
     * preKey is a format pattern: "user:%s" with suffix "42" gives key "user:42". The object is
     * stored as JSON with an expiry of expire seconds.
     */
    public void updateObject(String preKey, String suffixKey, Object obj, int expire) {
        String finalKey = String.format(preKey, suffixKey);
        setEx(finalKey, obj, expire);
    }

    /**
     * Builds the key the same way as updateObject, then reads and parses it through getObject.
     */
    public <T> T getObject(String preKey, String suffixKey, Class<T> clazz) {
        String finalKey = String.format(preKey, suffixKey);
        return getObject(finalKey, clazz);
    }
}
