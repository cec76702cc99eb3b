package kd.eafc.aruse.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * String values in the application's shared cache region "eafc".
 */
public class CacheHelper {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Returns the value stored under the key, or null when absent or expired.
     */
    public static String get(String key) {
        return (String) CACHE.get(key);
    }

    /**
     * Stores the value under the key for the given number of seconds.
     */
    public static void put(String key, String value, int timeoutSeconds) {
        CACHE.put(key, value, timeoutSeconds);
    }
}
