/*
 * Performs a one-time credit base-data upgrade that keeps only one creating organization's data.
 * The ssc parameter isUpgradeCreditData guards it: missing means failure, and "true" means it
 * already ran. Non-deleted credit levels are loaded ordered by creating org. The lowest org id is
 * kept and its level upper bounds are adjusted. Levels from every other org are marked 'D'. When
 * such other-org levels exist, the save and the marking of matching rows in four more tables run
 * inside a new transaction. Each successful path writes the parameter back as "true" so reruns
 * stop early.
 */
package kd.ssc.task.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.util.TaskParamControlUtil;

/**
 * kd.ssc.task.upgradeservice.CreditBaseDataUpgradeService.java
 * <p>
 * 信用基础数据升级服务
 */
public class CreditBaseDataUpgradeServiceImpl implements IUpgradeService {

    /**
     * Each statement marks a single row deleted by fid. discardData supplies the ids in batches.
     */
    private static final String UPDATE_CREFILES = "update t_tk_creditfiles set fstatus = 'D' where fid = ?";
    private static final String UPDATE_SCORELIMIT = "update t_tk_creditscorelimit set fstatus = 'D' where fid = ?";
    private static final String UPDATE_ADDSCORERULE = "update t_tk_creditcommrule set fstatus = 'D' where fid = ?";
    private static final String UPDATE_IMAGESUBSCORERULE =
        "update t_tk_creditbyimage set fstatus = 'D' where fid = ?";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String upgradeParam = TaskParamControlUtil.querySscParam("isUpgradeCreditData");
        // A missing or empty parameter is a failure, so the parameter is not written back.
        if (StringUtils.isEmpty(upgradeParam)) {
            return buildUpgradeResultAndWriteBackParam(result,
                ResManager.loadKDString("信用基础数据升级参数不存在，执行失败。",
                    "CreditBaseDataUpgradeServiceImpl_0", "ssc-task-upgradeservice"), false);
        }
        // 如果已经执行过，日志打印
        if ("true".equals(upgradeParam)) {
            return buildUpgradeResultAndWriteBackParam(result,
                ResManager.loadKDString("信用基础数据已完成升级，不再重复执行",
                    "CreditBaseDataUpgradeServiceImpl_1", "ssc-task-upgradeservice"), true);
        }

        // Because of the ordering "createorg.id asc, maxvalue desc", the first level belongs to
        // the lowest creating org id and holds that org's largest maxvalue. That org's data is the
        // data kept.
        Long createOrgid = 0L;
        BigDecimal maxValue = BigDecimal.ZERO;
        // 获取等级数据
        DynamicObject[] creditLevels = getCreditLevels();
        if (creditLevels != null && creditLevels.length > 0) {
            createOrgid = creditLevels[0].getLong("createorg.id");
            maxValue = creditLevels[0].getBigDecimal("maxvalue");
            // 判断是否在单共享中心下，顺便处理信用等级数据，有多共享中心数据则多共享中心账套数据作废
            boolean hasOtherSsc = upgradeLevel(createOrgid, maxValue, creditLevels);
            // 不在多共享中心下，直接保存信用等级数据后返回执行成功提示
            if (!hasOtherSsc) {
                // With a single creating org, only the adjusted levels are saved. The other tables
                // are left untouched and the parameter is set to "true".
                SaveServiceHelper.save(creditLevels);
                return buildUpgradeResultAndWriteBackParam(result, ResManager.loadKDString(
                    "信用等级数据已升级（不存在多共享中心的数据），升级成功",
                    "CreditBaseDataUpgradeServiceImpl_3", "ssc-task-upgradeservice"), true);
            }
            // 在多共享中心下，在新事务中处理数据
            try (TXHandle h = TX.requiresNew("fircm_creditBaseDataUpgrade")) {
                try {
                    // 批量保存信用等级数据
                    SaveServiceHelper.save(creditLevels);
                    // 将其他共享中心创建的、未删除的信用基础数据标记为已删除(D)
                    upgradeScoreLimit(createOrgid);
                    upgradeCreditFiles(createOrgid);
                    upgradeAddScoreRule(createOrgid);
                    upgradeImageSubScoreRule(createOrgid);
                } catch (Throwable e) {
                    h.markRollback();
                    // 失败之后返回执行失败
                    result.setErrorInfo(e.getMessage());
                    result.setLog(ResManager.loadKDString("信用基础数据升级失败",
                        "CreditBaseDataUpgradeServiceImpl_5", "ssc-task-upgradeservice"));
                    result.setSuccess(false);
                    return result;
                }
            }
            // 正常跑完所有流程，返回执行成功
            return buildUpgradeResultAndWriteBackParam(result,
                ResManager.loadKDString("信用基础数据升级成功",
                    "CreditBaseDataUpgradeServiceImpl_4", "ssc-task-upgradeservice"), true);
        }

        // No non-deleted levels with a creating org means nothing to upgrade, and this still
        // counts as success and sets the parameter.
        return buildUpgradeResultAndWriteBackParam(result,
            ResManager.loadKDString("没有信用基础数据需要升级。",
                "CreditBaseDataUpgradeServiceImpl_2", "ssc-task-upgradeservice"), true);
    }

    /**
     * Only a successful result writes "true" to isUpgradeCreditData. Failures leave it unchanged
     * so the upgrade runs again.
     */
    private UpgradeResult buildUpgradeResultAndWriteBackParam(UpgradeResult result, String log, boolean isSuccess) {
        if (isSuccess) {
            TaskParamControlUtil.writeBackParam("isUpgradeCreditData", "true");
        }
        result.setLog(log);
        result.setSuccess(isSuccess);
        return result;
    }

    private DynamicObject[] getCreditLevels() {
        // Excludes levels with no creating org (0) and levels already marked 'D'.
        QFilter[] qfilters = new QFilter[]{
            new QFilter("createorg", "!=", 0L),
            new QFilter("status", "!=", 'D')
        };
        String orderBy = "createorg.id asc, maxvalue desc";
        return BusinessDataServiceHelper.load(
            "task_creditlevel", "id, createorg.id, minvalue, maxvalue, status", qfilters, orderBy);
    }

    /**
     * Returns whether any level belongs to an org other than createOrgid, marking those levels 'D'
     * in memory. For the kept org, every level whose maxvalue is below the top value gets 1 added.
     * Example: kept org 10 with maxvalues 100, 80, 60 becomes 100, 81, 61, and an org 20 level
     * gets status 'D'.
     */
    private boolean upgradeLevel(Long createOrgid, BigDecimal maxValue,
                                 DynamicObject[] creditLevels) {
        boolean hasOtherSsc = false;
        for (DynamicObject level : creditLevels) {
            // getLong returns a primitive, so createOrgid is unboxed and compared by value.
            if (createOrgid == level.getLong("createorg.id")) {
                BigDecimal perMaxVal = level.getBigDecimal("maxvalue");
                // maxVal相等不做修改
                if (maxValue.compareTo(perMaxVal) > 0) {
                    level.set("maxvalue", perMaxVal.add(BigDecimal.ONE));
                }
            } else {
                level.set("status", 'D');
                hasOtherSsc = true;
            }
        }
        return hasOtherSsc;
    }

    private void upgradeCreditFiles(Long createOrgid) {
        discardData("task_creditfiles", createOrgid, UPDATE_CREFILES);
    }

    private void upgradeScoreLimit(Long createOrgid) {
        discardData("task_creditscorelimit", createOrgid, UPDATE_SCORELIMIT);
    }

    private void upgradeAddScoreRule(Long createOrgid) {
        discardData("task_credit_commonrule", createOrgid, UPDATE_ADDSCORERULE);
    }

    private void upgradeImageSubScoreRule(Long createOrgid) {
        discardData("task_creditbyimagenew", createOrgid, UPDATE_IMAGESUBSCORERULE);
    }

    private void discardData(String entityName, Long createOrgid, String executeSql) {
        // The query key is built from the runtime class name plus the method name.
        String algoKey = this.getClass() + ".discardData()";
        // 过滤条件
        QFilter[] qfilters = new QFilter[]{
            new QFilter("createorg", "!=", createOrgid),
            new QFilter("status", "!=", 'D')
        };
        List<Object[]> params = new ArrayList<>(32);

        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey,
            entityName, "id, status", qfilters, null)) {
            for (Row row : ds) {
                Object[] paramArr = new Object[]{
                    row.getLong("id")
                };
                params.add(paramArr);
                // Ids are flushed in batches of 1000 on the "fi" route. Example: 2500 matching
                // rows give batches of 1000 and 1000 inside the loop, then 500 below.
                if (params.size() == 1000) {
                    DB.executeBatch(DBRoute.of("fi"), executeSql, params);
                    params.clear();
                }
            }
        }
        // 残留记录处理
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of("fi"), executeSql, params);
        }
    }

}
