// Stand-in for the host platform's interface: the page's cache of strings, kept between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    default void batchRemove(java.util.List<String> keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    Map<String, String> getAll();
}
