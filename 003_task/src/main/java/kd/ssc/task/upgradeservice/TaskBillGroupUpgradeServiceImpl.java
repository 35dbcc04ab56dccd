/*
 * Before the upgrade SQL runs, every sharing center whose task bills still have group id 0 gets
 * its own default bill classification, and those bills move into it. The centers are read first.
 * For each one a fresh id links three parameter rows: the classification, its default-locale name
 * row and the bill update. The three batches then run together in a new transaction, so a failure
 * leaves none of them applied.
 */
package kd.ssc.task.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;

/**
 * 事前：初始化数据：业务单据类型分组，新增业务单据类型分组的分类下又默认分组“默认分类”；
 */
public class TaskBillGroupUpgradeServiceImpl implements IUpgradeService {

    /**
     * Distinct keeps one row per center even when it owns many ungrouped bills; fgroupid 0 marks a
     * bill that has no group yet.
     */
    private static final String QUERY_SQL = "select distinct fsscid from  T_tk_taskmainbill where fgroupid =0";
    /**
     * Each created classification is a top-level leaf (level 1, parent 0) numbered 'default'. Its
     * seven placeholders are filled in the order of the param array below.
     */
    private static final String INSERT_SQL0 = "insert into t_tk_billclassify(fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, flongnumber, flevel, fisleaf, fparentid, fssccenter, ffullname)"
            + "VALUES(?, 'default', ?, 'C', 1, 1, '1', ?, ?, ?, 'default', 1, '1', 0, ?, ?)";
    private static final String INSERT_SQL1 = "INSERT INTO t_tk_billclassify_l(fpkid, fid, flocaleid, fname, ffullname)"
            + "VALUES(?, ?, ?, ?, ?)";
    /**
     * The fgroupid = 0 condition limits the move to bills that are still ungrouped, so bills a
     * center has already put in a group keep that group.
     */
    private static final String UPDATE_SQL = "update t_tk_taskmainbill set fgroupid =? where fsscid =? and fgroupid =0 ";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try(DataSet dataSet = DB.queryDataSet(TaskBillGroupUpgradeServiceImpl.class.getSimpleName(), DBRoute.of("ssc"), QUERY_SQL)) {
            List<Object[]> params = new ArrayList<>(16);
            List<Object[]> multiParams = new ArrayList<>(16);
            List<Object[]> updateParams = new ArrayList<>(16);
            String name = ResManager.loadKDString("默认分类", "TaskBillGroupUpgradeServiceImpl_0", "ssc-task-upgradeservice",
                    new Object[0]);
            String defaultLocaleId = GLDataServiceHelper.getDefaultLocaleId();
            // One timestamp serves as both the create and the modify time of every row written in
            // this run.
            Date date = new Date();
            for (Row r : dataSet) {
                long sccId = r.getLong("fsscid");
                Object[] param = new Object[7];
                Object[] multiParam = new Object[5];
                Object[] updateParam = new Object[2];
                
                //分类
                long id = DB.genLongId("t_tk_billclassify");
                param[0] = id;
                param[1] = name;
                param[2] = date;
                param[3] = date;
                param[4] = id;
                param[5] = sccId;
                param[6] = name;
                params.add(param);
                
                //分类多语言
                multiParam[0] = DB.genStringId("t_tk_billclassify_l");
                multiParam[1] = id;
                multiParam[2] = defaultLocaleId;
                multiParam[3] = name;
                multiParam[4] = name;
                multiParams.add(multiParam);
                
                //业务单据类型更新分组信息
                updateParam[0] = id;
                updateParam[1] = sccId;
                updateParams.add(updateParam);
            }
            // No center has ungrouped bills, so success is reported without opening a transaction.
            if (params.isEmpty()) {
                result.setLog(ResManager.loadKDString("业务单据类型无需要升级的数据。", "TaskBillGroupUpgradeServiceImpl_3",
                        "ssc-task-upgradeservice", new Object[0]));
                result.setSuccess(true);
                return result;
            }
            // Classifications are inserted before the bills are pointed at them, all within one
            // transaction.
            try (TXHandle tx = TX.requiresNew("ssc_task_taskbill_billgroup")) {
                try {
                    DB.executeBatch(DBRoute.of("ssc"), INSERT_SQL0, params);
                    DB.executeBatch(DBRoute.of("ssc"), INSERT_SQL1, multiParams);
                    DB.executeBatch(DBRoute.of("ssc"), UPDATE_SQL, updateParams);
                } catch (Throwable e) {
                    // Marking rollback discards the batches already run, and the result carries
                    // the exception message instead of throwing.
                    tx.markRollback();
                    result.setSuccess(false);
                    result.setErrorInfo(e.getMessage());
                    result.setLog(ResManager.loadKDString("业务单据类型数据升级失败。", "TaskBillGroupUpgradeServiceImpl_1",
                            "ssc-task-upgradeservice", new Object[0]));
                    return result;
                }
            }
        }
        // Reached only after all three batches ran without error.
        result.setLog(ResManager.loadKDString("业务单据类型数据升级成功。", "TaskBillGroupUpgradeServiceImpl_2",
                "ssc-task-upgradeservice", new Object[0]));
        result.setSuccess(true);
        return result;
    }

}
