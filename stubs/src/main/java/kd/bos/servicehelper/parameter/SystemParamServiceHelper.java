// Stand-in for the host platform's class: application parameters; read from the store's standin_appparam rows (appid, orgid, name, value).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import standin.Store;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String name) {
        for (DynamicObject row : Store.rows("standin_appparam")) {
            if (String.valueOf(param.getAppId()).equals(row.getString("appid")) && name.equals(row.getString("name"))
                    && (row.get("orgid") == null || param.getOrgId() == null || param.getOrgId() == row.getLong("orgid"))) {
                // an integer parameter is an Integer (the store keeps whole numbers as Long)
                Object value = row.get("value");
                return value instanceof Long && (Long) value == ((Long) value).intValue() ? Integer.valueOf(((Long) value).intValue()) : value;
            }
        }
        return null;
    }

    /** Each organisation's parameters of the application (organisation id as text to name and value). */
    public static java.util.Map<String, java.util.Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, java.util.List<Long> orgIds) {
        java.util.Map<String, java.util.Map<String, Object>> result = new java.util.HashMap<>();
        for (Long orgId : orgIds) {
            java.util.Map<String, Object> values = new java.util.HashMap<>();
            for (DynamicObject row : Store.rows("standin_appparam")) {
                if (String.valueOf(param.getAppId()).equals(row.getString("appid")) && orgId != null
                        && row.get("orgid") != null && orgId == row.getLong("orgid")) {
                    values.put(row.getString("name"), row.get("value"));
                }
            }
            result.put(String.valueOf(orgId), values);
        }
        return result;
    }
}
