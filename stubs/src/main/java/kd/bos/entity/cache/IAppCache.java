// Stand-in for the host platform's interface: an application's shared cache.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void remove(String key);
}
