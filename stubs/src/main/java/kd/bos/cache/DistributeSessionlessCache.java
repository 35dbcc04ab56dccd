// Stand-in for the host platform's class: a shared cache of string keys; here a map (timeouts are not kept).
package kd.bos.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DistributeSessionlessCache {
    private final String region;
    private final Map<String, Object> values = new HashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
    }

    /** A hash under the key: field to value. */
    @SuppressWarnings("unchecked")
    public synchronized void put(String key, String field, String value, int timeoutSeconds) {
        Object hash = values.get(key);
        if (!(hash instanceof Map)) {
            hash = new LinkedHashMap<String, String>();
            values.put(key, hash);
        }
        ((Map<String, String>) hash).put(field, value);
    }

    public synchronized void put(String key, String field, String value) {
        put(key, field, value, 0);
    }

    /** One field of the hash under the key. */
    public synchronized String get(String key, String field) {
        return getAll(key).get(field);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        return (T) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, String> getAll(String key) {
        Object hash = values.get(key);
        return hash instanceof Map ? new LinkedHashMap<>((Map<String, String>) hash) : new LinkedHashMap<>();
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }

    /** Removes the hash under the key (the type) with all its fields. */
    public synchronized void removeType(String type) {
        values.remove(type);
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            values.remove(key);
        }
    }
}
