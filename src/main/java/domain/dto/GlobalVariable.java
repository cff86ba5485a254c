/*
 * Keeps values of any type under string keys in a ConcurrentHashMap, so several threads can read
 * and write entries at once.
 */
package domain.dto;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 全局通用键值对存储
public class GlobalVariable implements Serializable {
    private Map<String, Object> var;

    public GlobalVariable() {
        var = new ConcurrentHashMap<>();
    }

    /**
     * tClass is never consulted and the cast is unchecked, so a wrong type surfaces as
     * ClassCastException where the caller uses the result; a missing key returns null.
     */
    public <T> T getObject(String key, Class<T> tClass) {
        return (T) var.get(key);
    }

    /**
     * ConcurrentHashMap rejects nulls, so a null key or object throws NullPointerException; an
     * existing key is overwritten.
     */
    public void setObject(String key, Object object) {
        var.put(key, object);
    }

    public boolean contains(String key) {
        return var.containsKey(key);
    }

    public Object remove(String key) {
        return var.remove(key);
    }
}
