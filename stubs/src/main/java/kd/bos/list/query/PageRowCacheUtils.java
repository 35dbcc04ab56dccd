// Stand-in for the host platform's class: the cache of a list page's rows per page; cleared here (recorded).
package kd.bos.list.query;

public class PageRowCacheUtils {
    public static void clearPageRowcache(String pageId) {
        standin.Trace.record("list clearPageRowcache " + pageId);
    }
}
