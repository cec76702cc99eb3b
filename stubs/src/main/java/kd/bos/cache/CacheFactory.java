// Stand-in for the host platform's CacheFactory: in-memory caches per region with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    /** Internal: empties every region (for tests). */
    public static void reset() {
        COMMON.regions.values().forEach(c -> ((MemoryCache) c).values.clear());
    }

    private static final class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Object[]> values = new ConcurrentHashMap<>(); // key -> {value, expiry millis or null}

        public void put(String key, String value, int timeoutSeconds) {
            values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }

        public Object get(String key) {
            Object[] e = values.get(key);
            if (e != null && e[1] != null && (Long) e[1] <= System.currentTimeMillis()) {
                values.remove(key);
                e = null;
            }
            return e == null ? null : e[0];
        }

        public synchronized long incrBy(String key, long delta) {
            Object v = get(key);
            long n = (v == null ? 0 : Long.parseLong(v.toString())) + delta;
            Object[] old = values.get(key);
            values.put(key, new Object[]{String.valueOf(n), old == null ? null : old[1]});
            return n;
        }

        public void expireAfter(String key, int seconds) {
            Object[] e = values.get(key);
            if (e != null) {
                e[1] = System.currentTimeMillis() + seconds * 1000L;
            }
        }

        public void remove(String key) {
            values.remove(key);
        }
    }
}
