/*
 * Builds the id filter for a task bill. Bills of the own system, or with no system number, match a
 * numeric id; other systems' bills match the id as text.
 */
package kd.ssc.task.util;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 任务单据所属系统
 */
public class TaskOwningSysUtil {

    /**
     * 本系统
     */
    private static final String OWN_SYSTEM = "KDCC";

    /**
     * 按单据id查询单据的条件：本系统的单据id是长整数，外部系统的单据id按文本匹配
     */
    public static QFilter getBillIdQFilter(String erpNumber, String billId) {
        if (StringUtils.isBlank(erpNumber) || OWN_SYSTEM.equalsIgnoreCase(erpNumber)) {
            // A non-numeric billId here throws NumberFormatException.
            return new QFilter("id", "=", Long.parseLong(billId));
        }
        return new QFilter("id", "=", billId);
    }
}
