/*
 * Before the upgrade SQL runs, rewrites two preset evaluation-dimension rows, 'entirety' and
 * 'ssc_staff', in the ssc database. It looks up the root organization of one
 * organization-structure view and falls back to a second view when none is found. It then deletes
 * both fixed-id rows and reinserts them with localized names and descriptions, the current time
 * and that organization id. Any exception is caught and reported through the returned
 * UpgradeResult instead of being thrown.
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
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class EvaluativeDimensionUpgradeServiceImpl implements IUpgradeService {

	/**
	 * View id queried first for the root organization.
	 */
	private static final long sscViewId = 12;
	/**
	 * Fallback view id, used only when the first lookup returns 0.
	 */
	private static final long unitId = 15;

	private static final DBRoute dbRoute = DBRoute.of("ssc");
	/**
	 * Deletes by the same two ids the inserts use, so a rerun leaves one copy of each row instead
	 * of adding another.
	 */
	private static final String DELETE_SQL = "delete from  t_tk_evaluate_dimension where fid in(2119557781294981120,2119559675451056128)";
	/**
	 * Placeholders in order: name, create time, modify time, create org, org, source create org,
	 * description. The fixed id doubles as master id and source data id, with bit index 1.
	 */
	private static final String ENTIRETY_INSERT_SQL = "INSERT INTO t_tk_evaluate_dimension "
			+ " (fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fcreateorgid, forgid, fctrlstrategy, fsourcedataid, fbitindex, fsourcebitindex, fsrccreateorgid, fdescription, fispreset) "
			+ " VALUES(2119557781294981120, 'entirety', ?, 'C', 1, 1, '1', ?, ?, 2119557781294981120, ?, ?, '5', 2119557781294981120, 1, 1, ?, ?, '1')";

	/**
	 * Same column layout as the entirety insert, with its own fixed id, number 'ssc_staff' and bit
	 * index 2.
	 */
	private static final String STAFF_INSERT_SQL = "INSERT INTO t_tk_evaluate_dimension "
			+ " (fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fcreateorgid, forgid, fctrlstrategy, fsourcedataid, fbitindex, fsourcebitindex, fsrccreateorgid, fdescription, fispreset) "
			+ " VALUES(2119559675451056128, 'ssc_staff', ?, 'C', 1, 1, '1', ?, ?, 2119559675451056128, ?, ?, '5', 2119559675451056128, 2, 2, ?, ?, '1')";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try {
			// 获取共享中心组织id
			long rootSscOrgId = getRootOrgByViewId(sscViewId);
			List<Object[]> paramsEntirety = new ArrayList<Object[]>(4);
			List<Object[]> paramsStaff = new ArrayList<Object[]>(4);
			// One Date instance fills both create and modify time, so the two columns hold the
			// same value.
			Date date = new Date();
			String entiretyName = ResManager.loadKDString("总体", "EvaluativeDimensionUpgradeServiceImpl_2",
					"ssc-task-upgradeservice", new Object[0]);
			String staffName = ResManager.loadKDString("共享中心人员", "EvaluativeDimensionUpgradeServiceImpl_3",
					"ssc-task-upgradeservice", new Object[0]);
			String entiretyDesc = ResManager.loadKDString("用于单据总体满意度评价", "EvaluativeDimensionUpgradeServiceImpl_4",
					"ssc-task-upgradeservice", new Object[0]);
			String staffDesc = ResManager.loadKDString("用于对单据的共享处理人员进行评价",
					"EvaluativeDimensionUpgradeServiceImpl_5", "ssc-task-upgradeservice", new Object[0]);
			if (rootSscOrgId > 0) {
				// The organization id fills three placeholders: create org, org and source create
				// org.
				paramsEntirety.add(new Object[] { entiretyName, date, date, Long.valueOf(rootSscOrgId),
						Long.valueOf(rootSscOrgId), Long.valueOf(rootSscOrgId), entiretyDesc });
				paramsStaff.add(new Object[] { staffName, date, date, Long.valueOf(rootSscOrgId),
						Long.valueOf(rootSscOrgId), Long.valueOf(rootSscOrgId), staffDesc });
			} else {

				// If this lookup also finds nothing, rootOrgId is 0 and both rows are still
				// written with organization 0.
				long rootOrgId = getRootOrgByViewId(unitId);
				paramsEntirety.add(new Object[] { entiretyName, date, date, Long.valueOf(rootOrgId),
						Long.valueOf(rootOrgId), Long.valueOf(rootOrgId), entiretyDesc });
				paramsStaff.add(new Object[] { staffName, date, date, Long.valueOf(rootOrgId), Long.valueOf(rootOrgId),
						Long.valueOf(rootOrgId), staffDesc });
			}
			if (!paramsEntirety.isEmpty()) {
				// The delete runs before the inserts, so the fixed ids are free when the rows are
				// reinserted.
				DB.execute(dbRoute, DELETE_SQL);
				DB.executeBatch(dbRoute, ENTIRETY_INSERT_SQL, paramsEntirety);
				DB.executeBatch(dbRoute, STAFF_INSERT_SQL, paramsStaff);
			}

			result.setSuccess(true);
			result.setLog(ResManager.loadKDString("评价维度预置数据升级成功。", "EvaluativeDimensionUpgradeServiceImpl_0",
					"ssc-task-upgradeservice", new Object[0]));
		} catch (Exception e) {
			result.setSuccess(false);
			result.setLog(ResManager.loadKDString("评价维度预置数据升级失败。", "EvaluativeDimensionUpgradeServiceImpl_1",
					"ssc-task-upgradeservice", new Object[0]));
			// The full stack trace goes into the result's error info, while the log carries only
			// the localized failure message.
			result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return result;
	}

	/**
	 * Queries the sys database for a top-level node of the given view (level 1, parent 0) and
	 * returns its forgid, or 0 when there is none. With no ORDER BY, if several nodes match,
	 * whichever row comes first is used.
	 */
	private long getRootOrgByViewId(long viewId) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(" select forgid from t_org_structure b  where  b.flevel =1  and b.fparentid =0  ",
				new Object[0]);
		sqlBuilder.append("and b.fviewid =? ", new Object[] { viewId });

		// try-with-resources closes the DataSet on both return paths.
		try (DataSet dataSet = DB.queryDataSet("evaluativeDimensionUpgradeQuery", DBRoute.of("sys"), sqlBuilder)) {
			if (!dataSet.hasNext()) {
				return 0;
			}
			Row next = dataSet.next();
			return next.getLong("forgid");
		}
	}
}
