/*
 * Reads platform data for the sharing tasks: control parameters from task_paramcontrol through the
 * cache, sharing parameters of the task application either globally or for the current
 * organization, and ids of entity and form metadata chosen by table name, form number or entity
 * id. The three metadata lookups share one private query that collects each row's id as text.
 */
package kd.ssc.task.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 共享任务取平台数据（控制参数、共享参数、表单元数据）的工具
 */
public class SSCBosUtil {

    /**
     * 共享任务应用
     */
    private static final String SSC_APP_ID = "83bfebc8000020ac";

    /**
     * 控制参数（task_paramcontrol）的值，没有该参数时为 null
     */
    public static String getCtrlParam(String paramName) {
        // Reads task_paramcontrol by parameter name through the cache, while
        // TaskParamControlUtil.querySscParam reads the same entity without it.
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol", "paramvalue",
                new QFilter[]{new QFilter("paramname", "=", paramName)});
        return param == null ? null : param.getString("paramvalue");
    }

    /**
     * 共享参数的值（文本）
     */
    public static String getSscSettingInfo(String key) {
        // Always reads the global parameter. A null value stays null instead of becoming the text
        // "null".
        Object value = getSscSettingInfo(key, false);
        return value == null ? null : value.toString();
    }

    /**
     * 共享参数的值
     *
     * @param isCurrentOrg true 取当前组织的参数，false 取全局的参数
     */
    public static Object getSscSettingInfo(String key, boolean isCurrentOrg) {
        // Per the javadoc, a null organization id selects the global parameter; with isCurrentOrg
        // the organization comes from the request context.
        Long orgId = isCurrentOrg ? RequestContext.get().getOrgId() : null;
        AppParam param = new AppParam(SSC_APP_ID, "12", orgId, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(param, key);
    }

    /**
     * 使用该物理表的实体的元数据id
     */
    public static List<String> queryEntityByTable(String tableName) {
        return ids("bos_entityobject", new QFilter("tablename", "=", tableName));
    }

    /**
     * 这些编码的表单的元数据id
     */
    public static List<String> queryFormDesignByNumber(Collection<String> numbers) {
        return ids("bos_formmeta", new QFilter("number", "in", numbers));
    }

    /**
     * 建在这些实体上的表单的元数据id
     */
    public static List<String> queryFormDesignByEntity(Collection<String> entityIds) {
        return ids("bos_formmeta", new QFilter("entityid", "in", entityIds));
    }

    private static List<String> ids(String entityName, QFilter filter) {
        List<String> ids = new ArrayList<>();
        // Each row adds its id as text in query order; no match gives an empty list.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter})) {
            ids.add(row.getString("id"));
        }
        return ids;
    }
}
