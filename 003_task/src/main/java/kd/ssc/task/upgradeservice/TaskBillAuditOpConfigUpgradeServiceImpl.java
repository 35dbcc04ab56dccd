/*
 * After the upgrade SQL runs, moves each bill task's single stored operation from
 * t_tk_taskbillchild into rows of the audit operation config table t_tk_billopconfig. The whole
 * run is skipped when that table already holds any rows, so a rerun adds no duplicates. Otherwise
 * it loads every task, splits them by whether the operation is blank, and reads the
 * pendRescanBillOpConfig control parameter. It computes the exact row count so that ids can be
 * allocated in one call, builds and batch-inserts the rows, then deletes the parameter.
 */
package kd.ssc.task.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * （升级后）把单据任务上的审批调用操作转到审批调用操作配置表上
 */
public class TaskBillAuditOpConfigUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(TaskBillAuditOpConfigUpgradeServiceImpl.class);

    // 审批调用操作配置表
    private static final String ENTRY_CONFIG_COUNT = "select count(fid) from t_tk_billopconfig";
    // 单据任务
    private static final String QUERY_BILL_OP_CONFIG = "select fid,fbilloperationconfig from t_tk_taskbillchild";
    /**
     * Columns: generated entry id, task fid, sequence, ssc operation code, source operation
     * description, source operation key.
     */
    private static final String INSERT_BILL_OP_CONFIG = "insert into t_tk_billopconfig(fentryid,fid,fseq,fsscoperation,fsrcoperationdesc,fsrcoperationkey) values(?,?,?,?,?,?)";
    // 控制参数值表
    private static final String DELETE_TASK_PARAM = "delete from t_tk_paramcontrol where fparamname = 'pendRescanBillOpConfig'";
    // 共享参数
    private static final String QUERY_TASK_CONTROL_PARAM = "select fparamvalue from t_tk_paramcontrol where fparamname = 'pendRescanBillOpConfig'";

    /**
     * No exception is caught here, so any database failure propagates out of the method instead of
     * producing an unsuccessful result.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration,
                                                   String dbKey, String sqlFileName) {
        /*
        （1）审批调用操作配置表已有数据则视为已升级，不处理
        （2）没有审批调用操作的单据任务，每个生成两条save配置
        （3）有审批调用操作的单据任务，按共享参数pendRescanBillOpConfig决定：
        （3.1）为true：每个生成三条
        （3.2）否则：每个生成五条
        （4）完成后删除共享参数pendRescanBillOpConfig
         */

        UpgradeResult upgradeResult = new UpgradeResult();

        // 1、目标表不为空则不处理
        long tableDataCount = 0;
        try (DataSet dataSet = DB.queryDataSet("fi.ssc.taskbill.updateSscAuditOpCfg_queryCount", DBRoute.of("ssc"), ENTRY_CONFIG_COUNT)) {
            // A count query always yields exactly one row, so next() is called without a hasNext()
            // check.
            Row row = dataSet.iterator().next();
            tableDataCount = row.getInteger(0);
        }
        if (tableDataCount > 0) {
            log.info("审批调用操作配置表（目标表）的数据不为空，认定为已经升级过，本次升级结束。");
            upgradeResult.setSuccess(Boolean.TRUE);
            return upgradeResult;
        }

        // 2、query数据按有内置操作和没有内置操作分别取出来
        Map<Long, String> taskBillOperationConfigMap = new HashMap<>();
        ArrayList<Long> noBillOperationConfigList = new ArrayList<>();

        // Loads every task. A null, empty or whitespace-only operation puts the fid in the list,
        // and any other value goes into the map keyed by fid.
        try (DataSet configSet = DB.queryDataSet("fi.ssc.taskbill.updateSscAuditOpCfg_query", DBRoute.of("ssc"), QUERY_BILL_OP_CONFIG)) {
            while (configSet.hasNext()) {
                Row row = configSet.next();
                long fid = row.getLong("fid");
                String billOperationConfig = row.getString("fbilloperationconfig");
                if (StringUtils.isBlank(billOperationConfig)) {
                    noBillOperationConfigList.add(fid);
                } else {
                    taskBillOperationConfigMap.put(fid, billOperationConfig);
                }
            }
        }

        log.info("存在审批调用操作的单据任务个数：" + taskBillOperationConfigMap.size() + "，" +
                "不存在审批调用操作的单据任务个数：" + noBillOperationConfigList.size());

        // 3、获取共享参数
        String value = "false";
        try (DataSet dataSet = DB.queryDataSet("fi.ssc.taskbill.queryTaskParam", DBRoute.of("ssc"), QUERY_TASK_CONTROL_PARAM)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                value = row.getString("fparamvalue");
            }
        }

        // 4、判断共享参数的值，来决定涉及维度 true表示暂挂&退扫操作不调用单据操作
        boolean pendRescanNoCallBillOp = "true".equals(value);
        log.info("共享参数：【暂挂】【退扫】不调用单据操作"+" 的值为："+pendRescanNoCallBillOp);

        // 5、按共享参数的值，计算需要生成的配置行数
        int count = 0;
        // Example: 3 tasks without an operation and 2 with one give 3*2 + 2*5 = 16 rows when the
        // flag is false, or 6 + 2*3 = 12 when it is true.
        count += noBillOperationConfigList.size() * 2;
        if (pendRescanNoCallBillOp) {
            count +=  taskBillOperationConfigMap.size() * 3;
        } else {
            count +=  taskBillOperationConfigMap.size() * 5;
        }
        log.info("需要生成的fentryid的个数为：" + count);

        if (count > 0) {
            // Exactly count ids are fetched. Because curIndex starts at -1 and is pre-incremented,
            // the first row takes index 0 and the last takes count-1. Building more rows than this
            // formula counts would run past the array.
            long[] detailId = DBServiceHelper.genLongIds("t_tk_billopconfig", count);
            int curIndex = -1;

            // 组织参数
            List<Object[]> insertParamsList = new ArrayList<>(count);

            // 没有内置操作的单据任务
            if (noBillOperationConfigList.size() > 0) {
                // Loaded once outside the loop and reused as the description of both save rows.
                String saveKDString = ResManager.loadKDString("save-保存", "TaskBillAuditOpConfigUpgradeServiceImpl_0", "ssc-task-upgradeservice", new Object[0]);
                for (Long fid : noBillOperationConfigList) {
                    // Sequence 1 maps to ssc operation "1" and sequence 2 to "7". Both carry the
                    // key "save".
                    Object[] firstRow = new Object[6];
                    firstRow[0] = detailId[++curIndex];
                    firstRow[1] = fid;
                    firstRow[2] = 1;
                    firstRow[3] = "1";
                    firstRow[4] = saveKDString;
                    firstRow[5] = "save";

                    Object[] secondRow = new Object[6];
                    secondRow[0] = detailId[++curIndex];
                    secondRow[1] = fid;
                    secondRow[2] = 2;
                    secondRow[3] = "7";
                    secondRow[4] = saveKDString;
                    secondRow[5] = "save";

                    insertParamsList.add(firstRow);
                    insertParamsList.add(secondRow);
                }
            }

            // 有内置操作的单据任务
            if (taskBillOperationConfigMap.size() > 0) {
                for (Map.Entry<Long, String> entry : taskBillOperationConfigMap.entrySet()) {
                    Long fid = entry.getKey();
                    String operation = entry.getValue();

                    // The stored operation string serves as both the description and the key of
                    // every row for this task.
                    Object[] firstRow = new Object[6];
                    firstRow[0] = detailId[++curIndex];
                    firstRow[1] = fid;
                    firstRow[2] = 1;
                    firstRow[3] = "1";
                    firstRow[4] = operation;
                    firstRow[5] = operation;

                    Object[] secondRow = new Object[6];
                    secondRow[0] = detailId[++curIndex];
                    secondRow[1] = fid;
                    secondRow[2] = 2;
                    secondRow[3] = "2";
                    secondRow[4] = operation;
                    secondRow[5] = operation;

                    // Sequences 1 to 3 map to ssc operations "1", "2" and "7".
                    Object[] thirdRow = new Object[6];
                    thirdRow[0] = detailId[++curIndex];
                    thirdRow[1] = fid;
                    thirdRow[2] = 3;
                    thirdRow[3] = "7";
                    thirdRow[4] = operation;
                    thirdRow[5] = operation;

                    insertParamsList.add(firstRow);
                    insertParamsList.add(secondRow);
                    insertParamsList.add(thirdRow);

                    // 参数不为true时再补充两条
                    if (!pendRescanNoCallBillOp) {

                        // These extra rows use sequences 5 and 6, skipping 4, and map to ssc
                        // operations "3" and "4".
                        Object[] fourthRow = new Object[6];
                        fourthRow[0] = detailId[++curIndex];
                        fourthRow[1] = fid;
                        fourthRow[2] = 5;
                        fourthRow[3] = "3";
                        fourthRow[4] = operation;
                        fourthRow[5] = operation;

                        Object[] fifthRow = new Object[6];
                        fifthRow[0] = detailId[++curIndex];
                        fifthRow[1] = fid;
                        fifthRow[2] = 6;
                        fifthRow[3] = "4";
                        fifthRow[4] = operation;
                        fifthRow[5] = operation;

                        insertParamsList.add(fourthRow);
                        insertParamsList.add(fifthRow);
                    }

                }
            }

            // All rows for every task go into a single batch on the ssc route.
            int[] execResult = DB.executeBatch(DBRoute.of("ssc"), INSERT_BILL_OP_CONFIG, insertParamsList);
            log.info("插入个数：" + execResult.length);

            // The parameter is removed only when the batch returned a non-empty result array.
            if (execResult.length > 0) {
                delPendRescanParam();
            }
        } else {
            log.info("没查询到有业务单据配置，不进行升级");
            // With nothing to migrate, the parameter is still removed.
            delPendRescanParam();
        }

        upgradeResult.setSuccess(true);
        return upgradeResult;
    }

    /**
     * Removes the pendRescanBillOpConfig row that decided between three and five rows per task.
     */
    private void delPendRescanParam() {
        DB.execute(DBRoute.of("ssc"), DELETE_TASK_PARAM);
    }

}
