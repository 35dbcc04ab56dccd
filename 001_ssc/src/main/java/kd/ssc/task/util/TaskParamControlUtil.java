/*
 * Reads and writes parameter values in task_paramcontrol by parameter name. The record is loaded
 * directly, not from a cache, and only a parameter that already exists is written back.
 */
package kd.ssc.task.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 共享中心参数（task_paramcontrol）：按参数名读写参数值。
 */
public class TaskParamControlUtil {

    private static final Log log = LogFactory.getLog(TaskParamControlUtil.class);

    private static final String PARAM_CONTROL = "task_paramcontrol";

    /**
     * 参数值；参数不存在时为 null
     */
    public static String querySscParam(String paramName) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle(PARAM_CONTROL, "id,paramname,paramvalue",
                new QFilter[]{new QFilter("paramname", "=", paramName)});
        return param == null ? null : param.getString("paramvalue");
    }

    /**
     * 回写参数值
     *
     * @return 参数存在并已回写为 true；参数不存在为 false
     */
    public static boolean writeBackParam(String paramName, String paramValue) {
        // Loads the full record so the save below rewrites it. A missing parameter is logged and
        // never created.
        DynamicObject param = BusinessDataServiceHelper.loadSingle(PARAM_CONTROL, "id,paramname,paramvalue",
                new QFilter[]{new QFilter("paramname", "=", paramName)});
        if (param == null) {
            log.info(String.format("writeBackParam: param %s not exists", paramName));
            return false;
        }
        param.set("paramvalue", paramValue);
        // Saving the loaded record updates the existing row instead of inserting a new one.
        SaveServiceHelper.save(new DynamicObject[]{param});
        return true;
    }
}
