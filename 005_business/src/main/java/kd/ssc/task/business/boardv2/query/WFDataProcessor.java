/*
 * Totals two flow durations over the center's task history records completed in the current month:
 * from apply time to task creation, and from task creation to image upload. Each total is returned
 * with the number of rows that fed it, so an average is total divided by count. The month bounds
 * come from DateHelper as a half-open range.
 */
package kd.ssc.task.business.boardv2.query;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.business.boardv2.helper.DateHelper;

/**
 * 本月单据流程时效：业务审批（单据申请到共享任务创建）与影像上传（任务创建到影像上传）。
 */
public class WFDataProcessor {

    /**
     * 本月完成的共享任务的流程时效
     *
     * @param sscId 共享中心
     * @return [业务审批单数, 业务审批总毫秒, 影像上传单数, 影像上传总毫秒]
     */
    public static long[] loadData(long sscId) {
        long[] data = new long[4];
        Date[] curMonthRange = DateHelper.getCurMonthRange();
        QFilter filter = new QFilter("sscid", "=", sscId)
                .and("completetime", ">=", curMonthRange[0])
                .and("completetime", "<", curMonthRange[1])
                .and("qualitysamplelibrary", "=", 0L);
        // try-with-resources closes the DataSet even if a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("WFDataProcessor.loadData", "task_taskhistory",
                "id,applytime,taskcreatetime,imageuploadtime", filter.toArray(), null)) {
            for (Row row : dataSet) {
                Date applyTime = row.getDate("applytime");
                Date createTime = row.getDate("taskcreatetime");
                Date imageTime = row.getDate("imageuploadtime");
                // A row adds to a pair only when both of its times are present, so the two counts
                // can differ; e.g. rows of 2 h and 4 h give a count of 2 and a total of 21,600,000
                // ms, an average of 3 h.
                if (applyTime != null && createTime != null) {
                    data[0]++;
                    data[1] += createTime.getTime() - applyTime.getTime();
                }
                if (createTime != null && imageTime != null) {
                    data[2]++;
                    data[3] += imageTime.getTime() - createTime.getTime();
                }
            }
        }
        return data;
    }
}
