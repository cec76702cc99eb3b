// Stand-in for the host platform's DistributeSessionlessCache: a shared key-value cache with expiry.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void put(String key, String value, int timeoutSeconds);

    Object get(String key);

    long incrBy(String key, long delta);

    void expireAfter(String key, int seconds);

    void remove(String key);
}
