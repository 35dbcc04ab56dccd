/*
 * Reads a shared center's duty settings and splits multi-select combo values. getSSCType queries
 * the duty record for the center and returns its business type, or null when no record exists.
 * getMulComboValueList turns a comma-wrapped value into a list.
 */
package kd.ssc.task.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 共享中心职责管理数据助手
 */
public class DutyManageDataHelper {

    /**
     * 共享中心的业务类型（职责管理中配置）
     *
     * @param sscId 共享中心id
     * @return 未配置时为null
     */
    public static String getSSCType(Long sscId) {
        DynamicObject dutyManage = QueryServiceHelper.queryOne("ssc_dutymanage", "sscbusinesstype",
                new QFilter[]{new QFilter("sscorg", "=", sscId)});
        return dutyManage == null ? null : dutyManage.getString("sscbusinesstype");
    }

    /**
     * 多选下拉框的值（形如",10,09,40,"）拆成值列表
     *
     * @return 没有选值时为null
     */
    public static List<String> getMulComboValueList(String mulComboValue) {
        if (StringUtils.isBlank(mulComboValue)) {
            return null;
        }
        List<String> valueList = new ArrayList<>(8);
        // e.g. ",10,09,40," splits into "", "10", "09" and "40"; the blank piece is skipped and
        // the rest are trimmed. A value made only of commas therefore also returns null.
        for (String value : mulComboValue.split(",")) {
            if (StringUtils.isNotBlank(value)) {
                valueList.add(value.trim());
            }
        }
        return valueList.isEmpty() ? null : valueList;
    }
}
