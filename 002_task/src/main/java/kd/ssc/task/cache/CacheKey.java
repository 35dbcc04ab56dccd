/*
 * Prefixes cache keys per application: getSSCKey("x") returns ssc_x and getSOMKey("x") returns
 * som_x.
 */
package kd.ssc.task.cache;

/**
 * 缓存键：按应用加前缀，避免不同应用的同名键互相覆盖
 */
public class CacheKey {

    private static final String SSC_PREFIX = "ssc_";
    private static final String SOM_PREFIX = "som_";

    public static String getSSCKey(String key) {
        return SSC_PREFIX + key;
    }

    public static String getSOMKey(String key) {
        return SOM_PREFIX + key;
    }
}
