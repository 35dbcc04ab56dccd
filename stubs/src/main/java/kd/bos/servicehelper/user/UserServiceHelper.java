// Stand-in for the host platform's class: users; read from the store's bos_user rows.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {
    /** The user's main organisation: the department (dpt) of the first row of the user's bos_user entryentity; 0 when none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.byId("bos_user", userId);
        kd.bos.dataentity.entity.DynamicObjectCollection rows = user == null ? null : user.getDynamicObjectCollection("entryentity");
        return rows == null || rows.isEmpty() ? 0L : rows.get(0).getLong("dpt");
    }

    /** Each user's positions: {"id", "entryentity": [{"position": name}]} from the bos_user entryentity rows' position. */
    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        List<Map<String, Object>> result = new java.util.ArrayList<>();
        for (Long id : userIds) {
            DynamicObject user = Store.byId("bos_user", id);
            List<Map<String, Object>> entries = new java.util.ArrayList<>();
            if (user != null) {
                for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("position", new kd.bos.dataentity.entity.OrmLocaleValue(row.getString("position")));
                    entries.add(entry);
                }
            }
            Map<String, Object> one = new HashMap<>();
            one.put("id", id);
            one.put("entryentity", entries);
            result.add(one);
        }
        return result;
    }

    /** The avatar path of each user that has one (bos_user.picturefield). */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean withDefault) {
        Map<Long, String> paths = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject user = Store.byId("bos_user", id);
            String path = user == null ? null : user.getString("picturefield");
            if (path != null || withDefault) {
                paths.put(id, path == null ? "/images/pc/emotion/default_person_82_82.png" : path);
            }
        }
        return paths;
    }
}
