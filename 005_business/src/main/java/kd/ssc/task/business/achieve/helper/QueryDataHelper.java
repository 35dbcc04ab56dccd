/*
 * Works out which orgs, work groups or users an achievement indicator's control strategy covers.
 * Each of the three public query methods first loads the indicator's createorg and ctrlstrategy
 * through queryIndicatorCtrl, which throws if the indicator does not exist. It then branches on
 * the strategy code. "7" narrows the result to the creating org, and "5" means everything. Any
 * other value reads the indicator's usable orgs from t_tk_achievetarget_u with raw SQL on the
 * "ssc" route. queryWorkgroupBySSC and querySSCUsers serve the "7" and "5" branches through ORM
 * datasets.
 */
package kd.ssc.task.business.achieve.helper;

import java.sql.Types;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryDataHelper {


    /**
     * Prefix for the ORM dataset query keys; both dataset helpers append the same
     * ".getWorkgroupBySSC" suffix.
     */
    private static final String ALGO_KEY_PRE = "ssc.achieve.QueryDataHelper";

    /**
     * 查询指标的控制策略数据。
     *
     * @param indicatorId 指标Id
     * @return 指标的控制策略数据
     */
    public static DynamicObject queryIndicatorCtrl(Long indicatorId) {
        // Only createorg and ctrlstrategy are loaded, which is all the three callers read.
        QFilter idFilter = new QFilter("id", "=", indicatorId);
        DynamicObject indicatorObj = QueryServiceHelper.queryOne("ssc_achievetarget",
                "createorg,ctrlstrategy", idFilter.toArray());
        if (indicatorObj == null) {
            throw new KDBizException(ResManager.loadKDString("该绩效指标不存在。", "QueryDataHelper_0", "ssc-task-business"));
        }
        return indicatorObj;
    }

    /**
     * 指标的控制组织集合。
     *
     * @param indicator 指标Id
     * @return 控制组织集合，为null表示全部组织
     */
    public static Set<Long> queryIndicatorCtrlOrgSet(Long indicator) {
        DynamicObject indicatorObj = queryIndicatorCtrl(indicator);
        String ctrl = indicatorObj.getString("ctrlstrategy");
        Long createOrg = indicatorObj.getLong("createorg");
        // Under strategy "7" the result is an immutable one-element set, so callers must not try
        // to add to it.
        if ("7".equals(ctrl)) {
            return Collections.singleton(createOrg);
        } else if ("5".equals(ctrl)) {
            // 全部
            return null;
        }
        // 可引用组织
        String sql = "select fuseorgid from t_tk_achievetarget_u where fdataid = ?";
        SqlParameter parameter = new SqlParameter("fdataid", Types.BIGINT, indicator);
        return DB.query(DBRoute.of("ssc"), sql, new Object[]{parameter}, rs -> {
            Set<Long> set = new HashSet<>(16);
            while (rs.next()) {
                set.add(rs.getLong("fuseorgid"));
            }
            return set;
        });
    }

    /**
     * 指标的控制工作组集合。
     *
     * @param indicator 指标Id
     * @return 控制工作组集合，为null表示全部组
     */
    public static Set<Long> queryIndicatorCtrlWorkgroupSet(Long indicator) {
        DynamicObject indicatorObj = queryIndicatorCtrl(indicator);
        String ctrl = indicatorObj.getString("ctrlstrategy");
        Long createOrg = indicatorObj.getLong("createorg");
        if ("7".equals(ctrl)) {
            // 创建组织
            return queryWorkgroupBySSC(createOrg);
        } else if ("5".equals(ctrl)) {
            // 全部
            return null;
        }
        // 可引用组织
        String sql = "SELECT fid FROM t_tk_workgroup M INNER JOIN t_tk_achievetarget_u U ON (U.fdataid = ? AND M.fcreateorgid = U.fuseorgid)";
        SqlParameter parameter = new SqlParameter("fdataid", Types.BIGINT, indicator);
        return DB.query(DBRoute.of("ssc"), sql, new Object[]{parameter}, rs -> {
            Set<Long> set = new HashSet<>(16);
            while (rs.next()) {
                set.add(rs.getLong("fid"));
            }
            return set;
        });
    }

    /**
     * 指标的控制用户集合。
     *
     * @param indicator 指标Id
     * @return 控制用户组下的用户集合
     */
    public static Set<Long> queryIndicatorCtrlUserSet(Long indicator) {
        DynamicObject indicatorObj = queryIndicatorCtrl(indicator);
        String ctrl = indicatorObj.getString("ctrlstrategy");
        Long createOrg = indicatorObj.getLong("createorg");
        // Unlike the org and work group methods, strategy "5" does not return null here: it
        // returns the users of every service center.
        if ("7".equals(ctrl)) {
            // 创建组织
            return querySSCUsers(createOrg);
        } else if ("5".equals(ctrl)) {
            // 全部
            return querySSCUsers(null);
        }
        // 可引用组织
        String sql = "SELECT MS.fuserid userId FROM t_tk_usergroup M INNER JOIN t_tk_achievetarget_u U ON (U.fdataid = ? AND M.fcreateorgid = U.fuseorgid) INNER JOIN t_tk_usergroupentry MS ON M.fid = MS.fid";
        SqlParameter parameter = new SqlParameter("fdataid", Types.BIGINT, indicator);
        return DB.query(DBRoute.of("ssc"), sql, new Object[]{parameter}, rs -> {
            Set<Long> set = new HashSet<>(32);
            while (rs.next()) {
                set.add(rs.getLong("userId"));
            }
            return set;
        });
    }

    /**
     * 查询指定服务中心
     *
     * @param sscId 服务中心
     * @return 返回工作组
     */
    public static Set<Long> queryWorkgroupBySSC(Long sscId) {
        Set<Long> results = new HashSet<>(8);
        // A null service center gives an empty, modifiable set rather than "all groups".
        if (sscId == null) {
            return results;
        }
        // Only enabled work groups are kept; the flag is compared with the character '1'.
        QFilter filter = new QFilter("createorg", "=", sscId).and("enable", "=", '1');

        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_PRE + ".getWorkgroupBySSC", "task_workgroup",
                "id", filter.toArray())) {
            ds.forEach(row -> results.add(row.getLong("id")));
        }
        return results;
    }

    /**
     * 查询指定服务中心用户组下的用户
     *
     * @param sscId 服务中心，为null表示全部
     * @return 返回用户组下的用户ID
     */
    public static Set<Long> querySSCUsers(Long sscId) {
        Set<Long> results = new HashSet<>(8);
        // filters[0] stays null when sscId is null, so no createorg condition is built; the doc
        // comment treats that case as all service centers.
        QFilter[] filters = new QFilter[1];
        if (sscId != null) {
            filters[0] = new QFilter("createorg", "=", sscId);
        }
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_PRE + ".getWorkgroupBySSC", "task_usergroup",
                "entryentity.userfield userId", filters)) {
            ds.forEach(row -> results.add(row.getLong("userId")));
        }
        return results;
    }

    /**
     * 得到工作组下的用户组
     *
     * @param workgroupIds 工作组
     * @return 用户组ID
     */
    public static List<Long> getUserGroupByWorkgroup(List<Long> workgroupIds) {
        // The list keeps one element per work group entry row, so a user group linked to two of
        // the given work groups appears twice.
        QFilter filter = new QFilter("id", "in", workgroupIds);
        DynamicObjectCollection taskWorkgroup = QueryServiceHelper.query("task_workgroup", "entryentity.usergroup", filter.toArray());
        return taskWorkgroup.stream()
                .map(d -> d.getLong("entryentity.usergroup"))
                .collect(Collectors.toList());
    }
}
