/*
 * Looks up a smart review upload setting by passing the key unchanged to SSCBosUtil.getCtrlParam.
 */
package kd.ssc.smartApproval.util;

import kd.ssc.task.util.SSCBosUtil;

/**
 * 智能审核数据上传的设置
 */
public class TaskDataUploadHelper {

    /**
     * 设置项的值（共享中心参数控制 task_paramcontrol），没有时为 null
     */
    public static String getSettingInfo(String key) {
        return SSCBosUtil.getCtrlParam(key);
    }
}
