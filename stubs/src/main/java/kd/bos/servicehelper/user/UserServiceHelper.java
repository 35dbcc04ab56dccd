// Stand-in for the host platform's class: users; read from the store's bos_user rows.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {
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
