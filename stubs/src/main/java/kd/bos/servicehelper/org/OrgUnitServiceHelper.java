// Stand-in for the host platform's class: the organisation tree; read from the store's bos_org rows.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {
    /** The host's root organisation, always there, where the store holds no organisation tree. */
    public static final long ROOT_ORG_ID = 100000L;

    /** The first organisation without a parent; the host's root organisation when the store has none. */
    public static long getRootOrgId() {
        for (DynamicObject org : Store.rows("bos_org")) {
            if (org.get("parent") == null || org.getLong("parent") == 0L) {
                return org.getLong("id");
            }
        }
        return ROOT_ORG_ID;
    }
}
