// Stand-in for the host platform's class: the shared cache of an application; here the distributed cache region "appcache-<appId>".
package kd.bos.entity.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class AppCache {
    private AppCache() {
    }

    public static IAppCache get(String appId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("appcache-" + appId);
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                Object value = cache.get(key);
                return value == null ? null : type.cast(value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }
}
