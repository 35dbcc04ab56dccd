/*
 * Reads one named setting: it queries the parameter-control entity for the row whose paramname
 * equals the argument and returns that row's paramvalue as text.
 */
package kd.ssc.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.constant.EntityName;

public class TaskParamHelper {
	/**
	 * @param paramName 配置名称
	 * @return 配置值
	 */
	@SdkDeprecated
    public static String getTaskParamByName(String paramName) {
        DynamicObject taskParam = QueryServiceHelper.queryOne(EntityName.ENTITY_PARAMCONTROL,
                "paramvalue", new QFilter[]{
                        new QFilter("paramname", "=", paramName)});
        // When no row matches, the method returns null, so callers must handle a missing setting.
        if (taskParam == null) {
            return null;
        } else {
            return taskParam.getString("paramvalue");
        }
    }
}
