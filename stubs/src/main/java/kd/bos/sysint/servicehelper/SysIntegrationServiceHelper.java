// Stand-in for the host platform's class: links to an external system's data; recorded, and read from the store's standin_externaldata rows.
package kd.bos.sysint.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import standin.Trace;

public class SysIntegrationServiceHelper {
    /** The external system's id and name mapped to the given object, or an empty map. */
    public static Map<String, String> getExternalData(Long systemId, String entity, String id, Object param1, Object param2) {
        Trace.record("getExternalData " + systemId + " " + entity + " " + id);
        Map<String, String> data = new HashMap<>();
        for (DynamicObject row : Store.rows("standin_externaldata")) {
            if (entity.equals(row.getString("entity")) && String.valueOf(id).equals(row.getString("dataid"))) {
                data.put("id", row.getString("externalid"));
                data.put("name", row.getString("externalname"));
            }
        }
        return data;
    }
}
