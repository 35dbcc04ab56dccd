/*
 * Runs as a scheduled job that gives an automatic four-star satisfaction evaluation to every bill
 * whose pending evaluation has waited longer than the configured number of days. It first removes
 * pending rows for bills that already have an evaluation. It then reads the overdue pending rows
 * and keeps the newest one per bill. Next it collects every handler of those bills and builds one
 * evaluation detail per enabled dimension of each bill's shared service center. Finally it saves
 * the details, deletes the bills' pending rows and marks the reimbursement bills as evaluated, all
 * in one transaction.
 */
package kd.ssc.task.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.satisfactionevaluation.EvaluateStarEnum;
import kd.ssc.enums.satisfactionevaluation.EvaluateStatusEnum;
import kd.ssc.satisfactionevaluation.vo.EvaluateIntermediate;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.util.SSCBosUtil;

/**
 * description: 自动评价定时任务
 */
public class AutoEvaluateScheduleTask extends AbstractTask {

    /**
     * Shared logger for the switch check, the computed cut-off date, the purged ids and save
     * failures.
     */
    private static final Log log = LogFactory.getLog(AutoEvaluateScheduleTask.class);

    /**
     * Columns read from the pending evaluation entity; createtime is only used to order rows, so
     * the newest row per bill comes first.
     */
    private static final String SELECT_FILED = "billid,billno,entitynumber,org,sscid,billtype,waitevaluatetime,createtime";

    /**
     * 报销单更新SQL
     */
    private static final String REIMBURSEMENT_UPDATE_SQL = "update t_dhc_mybilllist set fevaluatestatus=? where fbillid =? and fevaluatestatus=?";

    /**
     * Returns without doing anything while the evaluation parameter is off. If the setting read
     * below does not hold an integer, the cast fails before any data is touched.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 判断参数是否开启
        if (!TaskApproveSuccessHelper.getEnableEvaluateParam()) {
            // Nothing has been deleted or queried yet at this point, so turning the parameter off
            // leaves all pending data as it is.
            log.info("param is not open.");
            return;
        }
        // 查询自动评价天数
        int days = (int) SSCBosUtil.getSscSettingInfo("autoevaluatedays", false);
        // 评价状态
        QFilter statusFilter = new QFilter("status", "=", EvaluateStatusEnum.EVALUATING_STATE.getStatus());
        // 得到设置天数之前的日期
        Date date = getBeforeDay(days - 1);
        // Example: with autoevaluatedays = 3 and a run on the 10th, getBeforeDay(2) gives the 8th
        // at 00:00. Only rows that started waiting before that midnight are picked up.
        log.info("days:{},date:{}", days, date);
        // 发生时间小于（此系统参数设置天数之前）的工单
        QFilter timeFilter = new QFilter("waitevaluatetime", "<", date);

        // Runs before the main query so bills that already have a saved evaluation detail are not
        // evaluated a second time.
        deleteIllegalData();
        // Maps each bill id to the data of its newest pending row; the values feed
        // setAutoEvaluateData.
        Map<Long, EvaluateIntermediate> billIdRowMap = new HashMap<>(1024);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.ssc.task.schedule.AutoEvaluateScheduleTask.execute.queryData",
                "som_evaluating_data", SELECT_FILED, new QFilter[]{statusFilter, timeFilter}, null)) {
            // Sorting by billid and then createtime descending puts each bill's rows together,
            // with the newest row first in each group.
            try (DataSet orderDataSet = dataSet.orderBy(new String[]{"billid", "createtime desc"})) {
                long billId = 0L;
                EvaluateIntermediate newestRow = null;
                for (Row row : orderDataSet) {
                    // 取评价工单中最新的一条数据更新评价表
                    if (billId == 0 || billId != row.getLong("billid")) {
                        newestRow = new EvaluateIntermediate();
                        newestRow.setBillId(row.getLong("billid"));
                        newestRow.setBillNo(row.getString("billno"));
                        newestRow.setEntityNumber(row.getString("entitynumber"));
                        newestRow.setOrg(row.getLong("org"));
                        newestRow.setSscId(row.getLong("sscid"));
                        newestRow.setBillType(row.getLong("billtype"));
                        newestRow.setWaitEvaluateTime(row.getDate("waitevaluatetime"));
                    }
                    billId = row.getLong("billid");
                    // Only the first (newest) row of a bill is stored, so older rows never
                    // overwrite it.
                    if (!billIdRowMap.containsKey(billId)) {
                        billIdRowMap.put(billId, newestRow);
                    }
                }
            }
        }
        if (billIdRowMap.size() > 0) {
            Set<Long> idSet = billIdRowMap.keySet();
            // This filter loads the handlers. Only bills that get details below have their pending
            // rows deleted and their status updated.
            QFilter qFilter = new QFilter("billid", "in", idSet);
            // Bill id to the set of its handler ids. The query has no status or time filter, so it
            // collects handlers from every pending row of the selected bills, and the set removes
            // repeated handlers.
            Map<Long, Set<Long>> billIdUserMap = new HashMap<>(1024);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "kd.ssc.task.schedule.AutoEvaluateScheduleTask.execute.querySscUser",
                    "som_evaluating_data", "billid,handlerid",
                    new QFilter[]{qFilter}, null)) {
                for (Row row : dataSet) {
                    long billId = row.getLong("billid");
                    // Creates the bill's set on its first handler row, so the get on the next line
                    // never returns null.
                    billIdUserMap.putIfAbsent(billId, new HashSet<>());
                    billIdUserMap.get(billId).add(row.getLong("handlerid"));
                }
            }

            // May return fewer bills than billIdRowMap holds, or none at all; in that case nothing
            // is saved or deleted.
            List<DynamicObject> detailList = setAutoEvaluateData(billIdRowMap, billIdUserMap, requestContext);
            if (detailList.size() > 0) {
                // A bill whose center has no enabled dimension gets no detail and stays pending.
                idSet = detailList.stream().map(d -> d.getLong("billid")).collect(Collectors.toSet());
                qFilter = new QFilter("billid", "in", idSet);
                // Saving the details, deleting the pending rows and updating the reimbursement
                // bills share one transaction, so either all three take effect or none do.
                try (TXHandle tx = TX.required("kd.ssc.task.schedule.AutoEvaluateScheduleTask.saveDetail")) {
                    try {
                        SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
                        // 评价信息保存后 删除评价待处理表
                        DeleteServiceHelper.delete("som_evaluating_data", new QFilter[]{qFilter});
                        // 更新报销单的评价状态
                        List<Object[]> batchParams = new ArrayList<>(idSet.size());
                        // Builds one parameter row per bill for the batch update: the new status,
                        // the bill id, and the expected current status.
                        for (Long billId : idSet) {
                            batchParams.add(new Object[]{EvaluateStatusEnum.EVALUATED_STATE.getStatus(),
                                    billId, EvaluateStatusEnum.EVALUATING_STATE.getStatus()});
                        }
                        // The update goes to the "fi" route. Its WHERE clause also requires the
                        // pending status, so a reimbursement bill that is no longer pending keeps
                        // its status.
                        DB.executeBatch(DBRoute.of("fi"), REIMBURSEMENT_UPDATE_SQL, batchParams);
                    } catch (Throwable e) {
                        // Any failure, including an Error, rolls back all three writes. It is
                        // logged and then rethrown as a business exception with a generic
                        // system-error message.
                        tx.markRollback();
                        log.error("save data e:", e);
                        throw new KDBizException(BosErrorCode.systemError,
                                new Object[]{ResManager.loadKDString("系统异常，请联系管理员。", "AutoEvaluateScheduleTask_0",
                                        "ssc-task-formplugin", new Object[0])});
                    }
                }
            }
        }
    }

    /**
     * 清理非法数据：存在评价表的数据，不在在评价待处理表中
     */
    private void deleteIllegalData() {
        // Selects the ids of pending rows whose bill id already appears in the evaluation detail
        // table.
        String sql = "select fid from  t_tk_evaluating_data a where exists (select 1 from t_tk_evaluatedetail b where a.fbillid=b.fbillid) ";
        Set<Long> idSet = new HashSet<>(16);
        try (DataSet dataSet = DB.queryDataSet(
                "kd.ssc.task.schedule.AutoEvaluateScheduleTask.execute.queryIllegalData",
                DBRoute.of("ssc"), sql)) {
            dataSet.forEach(row -> idSet.add(row.getLong("fid")));
        }
        log.info("deleteIllegalData ids:{}", idSet);
        QFilter idFilter = new QFilter("id", "in", idSet);
        // Deletes by primary key the pending rows collected above.
        DeleteServiceHelper.delete("som_evaluating_data", new QFilter[]{idFilter});
    }

    /**
     * 自动评价的数据赋值
     */
    private List<DynamicObject> setAutoEvaluateData(Map<Long, EvaluateIntermediate> billIdRowMap, Map<Long, Set<Long>> billIdUserMap, RequestContext requestContext) {
        // Holds one detail object per bill and enabled dimension, ready for a single batch save.
        List<DynamicObject> detailList = new ArrayList<>(1024);
        // Collects the distinct service centers so each center's dimensions are loaded once, not
        // once per bill.
        Set<Long> sscIdSet = billIdRowMap.values().stream().map(EvaluateIntermediate::getSscId).collect(Collectors.toSet());
        Map<Long, DynamicObject[]> orgEvaluativeDimensionIdMap = new HashMap<>(8);
        // 查询评价维度列表
        for (Long sscId : sscIdSet) {
            // Base-data control filter for dimensions visible to this center, combined with the
            // enabled flag on the next line.
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("som_evaluative_dimension", sscId);
            QFilter statusFilter = new QFilter("enable", "=", "1");
            DynamicObject[] evaluativeDimensions = BusinessDataServiceHelper.load(
                    "som_evaluative_dimension", "id,number", new QFilter[]{filter, statusFilter});
            if (evaluativeDimensions != null && evaluativeDimensions.length > 0) {
                // Centers without any enabled dimension get no entry, so their bills are skipped
                // in the loop below.
                orgEvaluativeDimensionIdMap.put(sscId, evaluativeDimensions);
            }
        }
        for (Map.Entry<Long, EvaluateIntermediate> entry : billIdRowMap.entrySet()) {
            DynamicObject[] evaluativeDimensions = orgEvaluativeDimensionIdMap.get(entry.getValue().getSscId());
            if (evaluativeDimensions == null) {
                continue;
            }
            // All details of one bill share a single creation time.
            Date date = new Date();
            for (DynamicObject evaluativeDimension : evaluativeDimensions) {
                // Example: a bill whose center has three enabled dimensions, one of them
                // "ssc_staff", and which has two handlers gives three details. The staff detail
                // gets two entry rows and the other two details get one entry row each.
                DynamicObject evaluateDetail = BusinessDataServiceHelper.newDynamicObject("som_evaluatedetail");
                // 评价单据id
                evaluateDetail.set("billid", entry.getKey());
                // 评价单据单号
                evaluateDetail.set("billno", entry.getValue().getBillNo());
                // 评价人
                evaluateDetail.set("creator", requestContext.getCurrUserId());
                // 业务组织
                evaluateDetail.set("org", entry.getValue().getOrg());
                // 共享服务中心组织
                evaluateDetail.set("sscid", entry.getValue().getSscId());
                // 评价维度
                evaluateDetail.set("evaluativedimension", evaluativeDimension.getLong("id"));
                // 满意度评价-是否自动评价
                evaluateDetail.set("autoevaluate", true);
                // 满意度评价-是否含附件
                evaluateDetail.set("isattachments", false);
                // 创建时间
                evaluateDetail.set("createtime", date);
                // 待评价开始时间
                evaluateDetail.set("evaluatebegintime", entry.getValue().getWaitEvaluateTime());
                // 单据类型
                evaluateDetail.set("billtype", entry.getValue().getBillType());

                DynamicObjectCollection detailEntryList = evaluateDetail.getDynamicObjectCollection("entryentity");
                // The staff dimension rates each handler separately. If a bill has no handlers,
                // its staff detail is still saved, with an empty entry collection.
                if ("ssc_staff".equals(evaluativeDimension.getString("number"))) {
                    Set<Long> userSet = billIdUserMap.get(entry.getKey());
                    if (CollectionUtils.isNotEmpty(userSet)) {
                        for (Long user : userSet) {
                            DynamicObject detailEntry = new DynamicObject(detailEntryList.getDynamicObjectType());
                            detailEntry.set("sscuser", user);
                            detailEntry.set("stars", EvaluateStarEnum.FOUR.getValue());
                            detailEntryList.add(detailEntry);
                        }
                    }
                } else {
                    // Every dimension other than staff gets a single four-star entry row with no
                    // user on it.
                    DynamicObject detailEntry = new DynamicObject(detailEntryList.getDynamicObjectType());
                    detailEntry.set("stars", EvaluateStarEnum.FOUR.getValue());
                    detailEntryList.add(detailEntry);
                }
                detailList.add(evaluateDetail);
            }
        }
        return detailList;
    }

    /**
     * 得到指定天数之前的日期（当天零点）
     *
     * @param days 天数
     */
    private Date getBeforeDay(int days) {
        // Formatting to yyyy-MM-dd and parsing the result back drops the time of day, which gives
        // midnight in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //取时间
        Calendar calendar = Calendar.getInstance();
        // Going back days calendar days; a negative value moves the date forward.
        calendar.add(Calendar.DATE, -days);
        Date time = calendar.getTime();

        try {
            // If parsing fails, the error is only logged and the unrounded timestamp is returned.
            time = sdf.parse(sdf.format(time));
        } catch (ParseException e) {
            log.info(e.getMessage());
        }

        return time;
    }
}
