// Stand-in for the host platform's class: what the signed-in user keeps of a list's set-up (rows a page), by key.
package kd.bos.mvc.list;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import standin.Trace;

public class ListUserConfig {
    private static final String ENTITY = "bos_listuserconfig";
    private int pageRows;

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    /** Kept in the store (bos_listuserconfig: key, user, pagerows). */
    public void store(String key) {
        DynamicObject row = find(key);
        if (row == null) {
            row = new DynamicObject(Store.type(ENTITY));
            row.set("key", key);
            row.set("user", RequestContext.get().getCurrUserId());
            Store.rows(ENTITY).add(row);
        }
        row.set("pagerows", pageRows);
        Trace.record("list user config " + key + " pageRows=" + pageRows);
    }

    public static ListUserConfig retrieve(String key) {
        DynamicObject row = find(key);
        if (row == null) {
            return null;
        }
        ListUserConfig config = new ListUserConfig();
        config.setPageRows(row.getInt("pagerows"));
        return config;
    }

    private static DynamicObject find(String key) {
        for (DynamicObject row : Store.rows(ENTITY)) {
            if (key.equals(row.getString("key")) && RequestContext.get().getCurrUserId() == row.getLong("user")) {
                return row;
            }
        }
        return null;
    }
}
