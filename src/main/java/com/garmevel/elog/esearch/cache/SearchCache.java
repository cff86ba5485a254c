/*
 * Marks string keys as present for a fixed time after each write, storing one shared placeholder
 * value per key in a Guava cache viewed as a concurrent map.
 */
package com.garmevel.elog.esearch.cache;

import com.google.common.cache.CacheBuilder;
import lombok.Data;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

@Data
public class SearchCache {

    private static final Object OBJECT = new Object();

    private ConcurrentMap<Object, Object> cache;

    public static final SearchCache getExpireAfterWriteCache(long duration, TimeUnit unit) {
        SearchCache searchCache = new SearchCache();
        // Expiry counts from the last put, so re-adding a key restarts its lifetime.
        searchCache.setCache(CacheBuilder.newBuilder().expireAfterWrite(duration, unit).build().asMap());
        return searchCache;
    }

    public void add(String key) {
        cache.put(key, OBJECT);
    }

    public boolean exists(String key) {
        return cache.containsKey(key);
    }

}
