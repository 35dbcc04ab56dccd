package kd.ssc.cache;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Shared-service-centre values kept in the distributed cache of region "ssc-task". Values are
 * stored as text; {@link #get(String, Class)} converts the text back to the asked type.
 */
public class SscDistributeCache {

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("ssc-task");

    public static void put(String key, Object value) {
        // Every value is kept as its String.valueOf text. A null value goes to the cache as null.
        cache.put(key, value == null ? null : String.valueOf(value));
    }

    public static String get(String key) {
        return cache.get(key);
    }

    public static <T> T get(String key, Class<T> clazz) {
        String value = cache.get(key);
        // A missing key returns null. Otherwise fastjson converts the stored text to clazz, so
        // "12" becomes Long 12.
        return value == null ? null : TypeUtils.castToJavaBean(value, clazz);
    }

    public static void remove(String key) {
        cache.remove(key);
    }
}
