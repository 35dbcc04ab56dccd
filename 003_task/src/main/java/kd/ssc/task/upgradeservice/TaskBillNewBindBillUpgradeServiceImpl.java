/*
 * Before the upgrade SQL runs, task bills whose new bind-bill field is blank get the number of the
 * form whose id sits in their old bind-bill field. Bills are first grouped by that form id. One
 * metadata query then maps each id to its number, and every bill in a group receives that number
 * through one batch update. The method opens no transaction and sets success at the start without
 * changing it later; only the log text tells whether rows were written.
 */
package kd.ssc.task.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 事前：任务分配单业务单据（新的表单标识）为空时，按原业务单据的表单id填充表单编码
 */
public class TaskBillNewBindBillUpgradeServiceImpl implements IUpgradeService {

    /**
     * An empty string and a single space both count as blank here.
     */
    private static final String QUERY_SQL = "SELECT fid, fbindbill FROM t_tk_taskmainbill WHERE (fbindbill_new = '' OR fbindbill_new = ' ')";
    private static final String UPDATE_SQL = "UPDATE t_tk_taskmainbill SET fbindbill_new = ? WHERE fid = ?";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        String algoKey = "upgradeNewBindBillField";
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);

        // 结果集
        Map<String, Set<Long>> entityTBillMap = new HashMap<>(64);

        final DataSet ds = DB.queryDataSet(algoKey + "_0", DBRoute.of("ssc"), QUERY_SQL);
        try {
            // Grouping by form id means each distinct form is looked up once. For example, bills 7
            // and 8 bound to form F end up as F -> {7, 8}.
            ds.forEach(d -> entityTBillMap.computeIfAbsent(d.getString("fbindbill"), k-> new HashSet<>(8))
                    .add(d.getLong("fid")));
        } finally {
            ds.close();
        }

        if (entityTBillMap.size() > 0) {

            // 需要更新的单据ID
            List<Object[]> updateParams = new ArrayList<>(entityTBillMap.size());

            // 产生表单ID和表单Number之间的关系
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("SELECT fid,fnumber FROM t_meta_formdesign WHERE", new Object[0])
                    .appendIn("fid", entityTBillMap.keySet().toArray());
            DataSet ds1 = DB.queryDataSet(algoKey + "_1", DBRoute.meta, sqlBuilder);
            try {
                for(Row row : ds1) {
                    String entityId = row.getString("fid");
                    String entityNumber = row.getString("fnumber");
                    // Each form row found fans out to one update per bill that referenced it. A
                    // form id with no metadata row adds nothing, and its bills stay blank.
                    for (Long taskBillId:entityTBillMap.get(entityId)) {
                        Object[] param = {entityNumber, taskBillId};
                        updateParams.add(param);
                    }
                }
            } finally {
                ds1.close();
            }

            // The map can be non-empty while no form ids matched, which is why the parameter list
            // is checked again.
            if (updateParams.size() > 0) {
                DB.executeBatch(DBRoute.of("ssc"), UPDATE_SQL, updateParams);
                upgradeResult.setLog("upgrade t_tk_taskmainbill of fbindbill_new is success." +
                        "upgrade data size:" + updateParams.size());
            } else {
                upgradeResult.setLog("no data need upgrade.");
            }

        } else {
            upgradeResult.setLog("no data need upgrade.");
        }

        return upgradeResult;
    }
}
