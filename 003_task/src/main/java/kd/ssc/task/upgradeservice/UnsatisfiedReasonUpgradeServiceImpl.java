/*
 * Before the upgrade SQL runs, the preset 'other' unsatisfied reason is replaced with a fresh row.
 * The organization stamped on it is the level-1 root of the shared-service-center view, or of the
 * fallback view when that lookup gives 0. The row is deleted by its fixed id and inserted again
 * with the same id, so repeated runs do not add a second copy. Any exception is caught and
 * returned as a failed result with its stack trace.
 */
package kd.ssc.task.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 事前：预置不满意原因“其他”（编码other，控制策略'5'）。
 * 先删除固定id的数据，再插入一条。
 * 组织取共享中心视图（12）下的根组织，不存在时取视图（15）下的根组织。
 */
public class UnsatisfiedReasonUpgradeServiceImpl implements IUpgradeService {

    // 共享服务中心组织视图id
    private static final long sscViewId = 12L;

    // 共享服务中心视图无根组织时使用的组织视图id
    private static final long unitId = 15L;

    /**
     * All writes go to the ssc database, while the root-organization lookup reads from sys.
     */
    private static final DBRoute dbRoute = DBRoute.of("ssc");
    /**
     * The insert writes this same fixed id as FID, FSOURCEDATAID and FMASTERID, so this delete
     * removes exactly the row the insert recreates.
     */
    private static final String DELETE_SQL = "DELETE FROM t_tk_unsatisfied_reason WHERE FID = 2121868488917593088";

    // 新增的其他里面的编码是“other”；名称是“其他”。
    private static final String
            INSERT_SQL = "INSERT INTO t_tk_unsatisfied_reason(FID,FBITINDEX,FSRCCREATEORGID,FCREATEORGID,FSOURCEDATAID,"
            + "FDESCRIPTION,FMASTERID,FORGID,FSTATUS,FCTRLSTRATEGY,"
            + "FNUMBER,FNAME,FCREATETIME,FSOURCEBITINDEX,FMODIFIERID,FENABLE,FISPRESET,FMODIFYTIME,FCREATORID) "
            + "VALUES (2121868488917593088,1,?,?,2121868488917593088,?,2121868488917593088,?,'C','5','other',?,?,1,1,'1','1',?,1)";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();

        try {

            // A result of 0 means the view has no root organization and triggers the fallback
            // below.
            long rootSscOrgId = getRootOrgByViewId(sscViewId);

            List<Object[]> params = new ArrayList<>(4);
            String name = ResManager.loadKDString("其他", "UnsatisfiedReasonUpgradeServiceImpl_2",
                    "ssc-task-upgradeservice", new Object[0]);
            String desc = ResManager.loadKDString("作为无可选不满意原因的补充，可填写文本说明", "UnsatisfiedReasonUpgradeServiceImpl_3",
                    "ssc-task-upgradeservice", new Object[0]);

            Date date = new Date();

            if (rootSscOrgId > 0) {
                // Placeholders map in order to source org, create org, description, org, name,
                // create time and modify time, so the one organization id fills three org columns.
                params.add(new Object[]{rootSscOrgId, rootSscOrgId, desc, rootSscOrgId, name, date, date});
            } else {
                // If this view has no root either, the row is still inserted with organization 0.
                long rootOrgId = getRootOrgByViewId(unitId);
                params.add(new Object[]{rootOrgId, rootOrgId, desc, rootOrgId, name, date, date});
            }

            if (!params.isEmpty()) {
                // 先删除
                DB.execute(dbRoute, DELETE_SQL);
                // 再新增
                DB.executeBatch(dbRoute, INSERT_SQL, params);
            }

            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("不满意原因预置数据升级成功。", "UnsatisfiedReasonUpgradeServiceImpl_0",
                    "ssc-task-upgradeservice", new Object[0]));
        } catch (Exception e) {
            result.setSuccess(false);
            result.setLog(ResManager.loadKDString("不满意原因预置数据升级失败。", "UnsatisfiedReasonUpgradeServiceImpl_1",
                    "ssc-task-upgradeservice", new Object[0]));
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
    }

    // 根据组织视图id获取该视图下的根组织，不存在时返回0
    private long getRootOrgByViewId(long viewId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // A root is a level-1 structure node with parent 0. Only the first row returned is used,
        // so when a view has several roots the pick depends on the query's row order.
        sqlBuilder.append(" select forgid from t_org_structure b  where  b.flevel =1  and b.fparentid =0  ");
        sqlBuilder.append("and b.fviewid =? ", new Object[]{viewId});
        try (final DataSet dataSet = DB.queryDataSet("unsatisfiedReasonUpgradeQuery", DBRoute.of("sys"), sqlBuilder)) {
            if (dataSet.hasNext()) {
                return dataSet.next().getLong("forgid");
            } else {
                return 0L;
            }
        }
    }

}
