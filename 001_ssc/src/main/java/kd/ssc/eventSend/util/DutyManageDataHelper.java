/*
 * Reads a shared center's business type from the duty-management record that matches the center's
 * organization id.
 */
package kd.ssc.eventSend.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 共享中心职责配置
 */
public class DutyManageDataHelper {

    /**
     * 共享中心的业务类型（sscbusinesstype），没有职责配置时为 null
     */
    public static String getSSCType(Long sscId) {
        // queryOne yields a single row, so if several duty records name the same center, only one
        // of them decides the type.
        DynamicObject dutyConfig = QueryServiceHelper.queryOne("ssc_dutymanage", "sscbusinesstype",
                new QFilter[]{new QFilter("sscorg", "=", sscId)});
        return dutyConfig == null ? null : dutyConfig.getString("sscbusinesstype");
    }
}
