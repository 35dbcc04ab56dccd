/*
 * Decides whether a user may act for shared service center organizations under a team-leader
 * switch, and supplies helpers built on that check. The switch is read from app parameters. When
 * the root org found by getSscViewRootOrgId has groupleaderctl on, the root's usegrouptl applies
 * to every org; otherwise each org's own usegrouptl is read. Role grants come from perm_userrole
 * through getOrgByUserAndRole, which expands sub-org grants, and isAdminRole and
 * siftNopermissionSscIds combine these grants with the switch. getSscenters turns the allowed orgs
 * into combo items, and every method is static with no shared state beyond the logger.
 */
package kd.ssc.task.common.teamleader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.task.formplugin.util.UserGroupUtil;

import org.apache.commons.lang3.StringUtils;

public class TeamLeaderApi {
    private static final Log log = LogFactory.getLog(TeamLeaderApi.class);

    /**
     * Builds a map from org ID to the role IDs the user holds there, including roles inherited
     * through sub-org grants. For example, role R granted at org 10 with includesuborg, where 11
     * and 12 are subordinates of 10, gives {10:{R}, 11:{R}, 12:{R}}. A user with no rows gets an
     * empty map.
     */
    @Deprecated
    public static Map<Long, Set<String>> getOrgRoleAssignMap(Long userId) {
        Map<Long, Set<String>> orgRoleAssignMap = new HashMap<>();
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_userrole",
                "role,org,includesuborg", new QFilter[]{new QFilter("user", "=", userId)});
        if (doc == null || doc.isEmpty()) {
            return orgRoleAssignMap;
        }
        Map<Long, Set<String>> orgIncludeSubOrg = new HashMap<>();
        for (DynamicObject dObj : doc) {
            long curOrgId = dObj.getLong("org");
            String roleId = dObj.getString("role");
            boolean includeSubOrg = dObj.getBoolean("includesuborg");
            // Every row records its role on its own org whether or not sub-orgs are included;
            // orgIncludeSubOrg collects only the inheritable part.
            orgRoleAssignMap.computeIfAbsent(curOrgId, k -> new HashSet<>()).add(roleId);
            if (includeSubOrg) {
                orgIncludeSubOrg.computeIfAbsent(curOrgId, k -> new HashSet<>()).add(roleId);
            }
        }
        // This runs after all rows are read, and only the roles assigned with sub-orgs are copied
        // down to an org's subordinates.
        for (Long curOrgId : orgIncludeSubOrg.keySet()) {
            List<Long> curOrgList = new ArrayList<>();
            curOrgList.add(curOrgId);
            Set<String> roleIds = orgIncludeSubOrg.get(curOrgId);
            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), curOrgList, false);
            if (allSubordinateOrgs != null && allSubordinateOrgs.size() != 0) {
                for (Long subOrgId : allSubordinateOrgs) {
                    // Merging with addAll keeps any roles the sub-org already got directly or from
                    // another parent org.
                    orgRoleAssignMap.computeIfAbsent(subOrgId, k -> new HashSet<>()).addAll(roleIds);
                }
            }
        }
        return orgRoleAssignMap;
    }

    /**
     * 根据用户和角色查询其分配的组织（含下级组织）
     *
     * @param userId 用户
     * @param roleId 角色
     * @return 组织ID集合
     */
    public static Set<Long> getOrgByUserAndRole(Long userId, String... roleId) {
        // Returns the orgs where any of the given roles is assigned to the user, plus all
        // subordinates of those assigned with includesuborg; no rows give an empty set.
        DynamicObjectCollection collection = QueryServiceHelper.query("perm_userrole", "role,org,includesuborg",
                new QFilter("user", QCP.equals, userId)
                        .and(new QFilter("role", QCP.in, roleId))
                        .toArray());
        if (collection == null || collection.isEmpty()) {
            return new HashSet<>();
        }
        Set<Long> resultSet = new HashSet<>(collection.size());
        List<Long> orgIncludeSubOrg = new ArrayList<>();
        for (DynamicObject obj : collection) {
            Long orgId = obj.getLong("org");
            resultSet.add(orgId);
            if (obj.getBoolean("includesuborg")) {
                orgIncludeSubOrg.add(orgId);
            }
        }
        // All sub-org grants are expanded in a single call rather than one call per org.
        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgIncludeSubOrg, false);
        resultSet.addAll(allSubordinateOrgs);
        return resultSet;
    }

    /**
     * 根据特定角色和用户判断是否具有某个组织的权限
     *
     * @param sscId  组织ID
     * @param userId 用户
     * @param roleId 角色
     * @return boolean true 有权限 false 没权限
     */
    public static boolean isAdminRole(String sscId, Long userId, String... roleId) {
        // A null sscId or an empty role list denies access before any lookup.
        if (null == sscId || roleId.length == 0) {
            return false;
        }
        // The role grant only matters when the team-leader switch is on for the org and the user
        // is not a super user; in every other case the method falls through to true.
        if (isOpenTeamleader(sscId) && !PermissionServiceHelper.isSuperUser(userId)) {
            Set<Long> orgs = getOrgByUserAndRole(userId, roleId);
            // sscId must parse as a long here, just as in isOpenTeamleader.
            return orgs.contains(Long.valueOf(sscId));
        }
        return true;
    }

    /**
     * 根据特定角色和用户判断是否具有某些组织的权限
     *
     * @param sscIds 组织ID
     * @param userId 用户
     * @param roleId 角色
     * @return boolean true 有权限 false 没权限
     */
    public static boolean isAdminRole(List<Long> sscIds, Long userId, String... roleId) {
        // A missing or empty ID list, a null or zero user, or no roles each deny access before any
        // query.
        if (sscIds == null || sscIds.isEmpty()) {
            return false;
        }
        if (userId == null || userId == 0) {
            return false;
        }
        if (roleId == null || roleId.length == 0) {
            return false;
        }
        // A super user passes without reading the switch or the role grants.
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return true;
        }
        // Both lookups are done once for the whole list, before the loop.
        Map<String, Boolean> paramBatch = getOpenTeamLeaderByBatch(sscIds);
        Set<Long> orgs = getOrgByUserAndRole(userId, roleId);
        // Returns true at the first org whose switch is off or absent, or whose switch is on and
        // which is among the user's role orgs. It returns false only when every org has the switch
        // on and none is granted. For example, IDs [5,6] with 5 on but not granted and 6 off give
        // true at 6.
        for (Long sscId : sscIds) {
            Boolean isOpenTeamLeader = paramBatch.get(String.valueOf(sscId));
            if (isOpenTeamLeader != null && isOpenTeamLeader) {
                if (orgs.contains(sscId)) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;

    }

    /**
     * 显示错误提示页面
     *
     * @param view     表单视图
     * @param paramMap 入参 {messageCode:"消息参数"}
     */
    public static void showForm(IFormView view, Map<String, String> paramMap) {
        // Opens the error page form in a new main tab, with its caption taken from paramMap.
        Map<String, Object> map = new HashMap();
        map.put("formId", "task_errorpage");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submitintab_");
        // An empty map leaves the caption unset.
        if (paramMap.size() > 0) {
            // Only the first key the map's iteration yields is used; its value is passed to
            // ResManager.loadKDString as the text and the key as the resource ID.
            String key = new ArrayList<>(paramMap.keySet()).get(0);
            //国际化处理
            showParameter.setCaption(ResManager.loadKDString(String.valueOf(paramMap.get(key)), key, "ssc-task-formplugin"));
        }
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    /**
     * 是否是组长
     *
     * @param orgIdList 用户组所在的组织全部
     * @param userId    用户ID
     * @return 是否是组长
     */
    public static boolean isUserGroupLeader(List<Long> orgIdList, Long userId) {
        // An empty or null org list returns false without a query. Otherwise an existence query
        // checks task_usergroup records created by any of these orgs for an entry naming the user
        // with the teamleader flag set.
        if (CollectionUtils.isNotEmpty(orgIdList)) {
            QFilter qFilter = new QFilter("createorg", QCP.in, orgIdList);
            qFilter.and("entryentity.userfield", QCP.equals, userId);
            qFilter.and("entryentity.teamleader", QCP.equals, Boolean.TRUE);
            return QueryServiceHelper.exists("task_usergroup", new QFilter[]{qFilter});
        } else {
            return false;
        }
    }

    /**
     * 是否是组长
     *
     * @param userId 用户ID
     * @param orgId  组织id
     * @return 是否是组长
     */
    @Deprecated
    public static boolean isTeamleader(String orgId, Long userId) {
        // orgId must be a numeric string, or Long.valueOf throws NumberFormatException.
        QFilter qFilter = new QFilter("createorg", QCP.equals, Long.valueOf(orgId));
        qFilter.and("entryentity.userfield", QCP.equals, userId);
        qFilter.and("entryentity.teamleader", QCP.equals, Boolean.TRUE);
        // Group objects are loaded only to test whether any match; isUserGroupLeader makes the
        // same test with an exists query over several orgs.
        DynamicObject[] groups = BusinessDataServiceHelper.load("task_usergroup", "id,name", new QFilter[]{qFilter});
        if (groups != null && groups.length != 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取有权限的共享服务中心
     *
     * @param userid 操作用户
     * @param formId 操作的单据类型
     * @return 有权限的共享服务中心
     */
    @Deprecated
    public static List<ComboItem> getSscenters(Long userid, String formId) {
        // Fixes the app ID to "ssc".
        return getSscenters(userid, formId, "ssc");
    }

    /**
     * 获取有权限的共享服务中心
     *
     * @param userid 操作用户
     * @param formId 操作的单据类型
     * @param appId 应用id
     * @return 有权限的共享服务中心
     */
    public static List<ComboItem> getSscenters(Long userid, String formId, String appId) {
        // A blank appId falls back to "ssc", so for blank input this gives the same result as the
        // two-argument overload.
        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userid, "12", appId, formId, "47150e89000000ac");
        QFilter qFilter;
        // Users with all-org permission, and super users, see every org whose fisscc is '1'.
        // Others see only their permitted orgs, after siftNopermissionSscIds removes non-center
        // orgs and those barred by the team-leader rules.
        if (hasPermOrgs.hasAllOrgPerm() || PermissionServiceHelper.isSuperUser(userid)) {
            qFilter = new QFilter("fisscc", QCP.equals, '1');
        } else {
            qFilter = new QFilter("id", QCP.in, siftNopermissionSscIds(userid, hasPermOrgs.getHasPermOrgs()));
        }

        String algoKey = TeamLeaderApi.class + "_getSscenters()_0";
        List<ComboItem> list = new ArrayList(10);
        DataSet dataSet;
        dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,name", new QFilter[]{qFilter}, (String) null);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSetN = dataSet) {
            for (Row row : dataSetN) {
                ComboItem citem = new ComboItem();
                // Column 0 is id and column 1 is name, in select-list order; the id becomes the
                // combo value as a string.
                citem.setCaption(new LocaleString(row.getString(1)));
                citem.setValue(row.getString(0));
                list.add(citem);
            }
        }

        return list;
    }

    // 过滤非共享服务组织，且没有开通组长变更的group
    private static List<Long> siftNopermissionSscIds(Long userId, List<Long> sscIds) {
        // Keeps those permitted orgs that are shared service centers and for which the user passes
        // the team-leader rules: switch off, role granted, or listed by getManageSsc. For example,
        // IDs [1,2,3] with org 3 not a center leave [1,2]. If only org 2 then has the switch on,
        // and the user neither holds the role there nor appears as its manager, the result is [1].
        List<Long> sscIds_ = new ArrayList<>(sscIds.size());
        QFilter idFilter = new QFilter("id", QCP.in, sscIds);
        String algoKey = TeamLeaderApi.class + "siftNopermissionSscIds()_0";
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,name,fisscc", new QFilter[]{idFilter}, (String) null);
        try (DataSet orgDataSetN = orgDataSet;) {
            for (Row row : orgDataSetN) {
                // Column 2 is fisscc, and only rows where it reads true are kept.
                if (row.getBoolean(2)) {
                    sscIds_.add(row.getLong(0));
                }
            }
        }
        // 检查组织是否打开过总参数
        Map<String, Boolean> paramBatch = getOpenTeamLeaderByBatch(sscIds_);
        // paramBatchKeys holds the IDs, as strings, of orgs whose switch is true; only these can
        // be removed, and each later step drops the ones the user is allowed in.
        Set<String> paramBatchKeys = paramBatch.entrySet().stream().filter(e -> e.getValue()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)).keySet();
        // Each empty check returns early, which skips the remaining queries once no candidate is
        // left.
        if (paramBatchKeys.size() == 0) {
            return sscIds_;
        }
        // 移除用户具有指定角色的组织
        Set<Long> orgs = getOrgByUserAndRole(userId, "HXLFBW8ZGNH");
        if (!orgs.isEmpty()) {
            // Keys are strings and role orgs are longs, so each key is parsed before the lookup.
            paramBatchKeys.removeIf(next -> orgs.contains(Long.valueOf(next)));
        }
        if (paramBatchKeys.size() == 0) {
            return sscIds_;
        }
        // Any candidate whose ID appears in getManageSsc's result also keeps access and is dropped
        // from removal.
        HashSet<String> manageSsc = UserGroupUtil.getManageSsc(userId);
        if (manageSsc != null && manageSsc.size() > 0) {
            Iterator<String> iterator = paramBatchKeys.iterator();
            while (iterator.hasNext()) {
                if (manageSsc.contains(iterator.next())) {
                    iterator.remove();
                }
            }
        }
        if (paramBatchKeys.size() == 0) {
            return sscIds_;
        }
        // 需要过滤的不具有权限的组织
        Iterator<Long> iterator1 = sscIds_.iterator();
        while (iterator1.hasNext()) {
            // Concatenating with "" gives the Long the same string form that the keys use.
            if (paramBatchKeys.contains(iterator1.next() + "")) {
                iterator1.remove();
            }
        }
        return sscIds_;
    }

    /**
     * Reads one boolean app parameter for orgId from the cache and returns defVal when it is
     * absent; a present value must be a Boolean, or the cast throws.
     */
    @SdkDeprecated
    public static boolean getBooleanParam(String paramKey, long orgId, boolean defVal) {
        AppParam param = new AppParam("83bfebc8000020ac", "12", orgId, Long.valueOf(0L));
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, paramKey);
        boolean result = defVal;
        if (null != params) {
            result = (boolean) params;
        }
        return result;
    }

    /**
     * Loads all app parameters for the given orgs in one cached call and keeps paramKey per
     * returned key only when it is a Boolean. Orgs with no parameters or a non-Boolean value are
     * left out, and callers in this class treat that the same as off.
     */
    public static Map<String, Boolean> getParamBatch(String paramKey, List<Long> orgIds) {
        AppParam param = new AppParam("83bfebc8000020ac", "12", null, Long.valueOf(0L));
        log.info("TeamLeaderApi.getParamBatch orgIds：" + orgIds);
        Map<String, Map<String, Object>> stringMapMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, orgIds);
        log.info("TeamLeaderApi.getParamBatch stringMapMap：" + stringMapMap);
        Map<String, Boolean> map = new HashMap<>(16);
        stringMapMap.forEach((key, value) -> {
            if (value != null) {
                Object paramK = value.get(paramKey);
                if (paramK instanceof Boolean) {
                    map.put(key, (Boolean) paramK);
                }
            }
        });
        log.info("TeamLeaderApi.getParamBatch size = {}", map.size());
        return map;
    }

    /**
     * Gives each org's team-leader switch, keyed by String.valueOf of its ID. When the root's
     * groupleaderctl is true, the root's usegrouptl is copied to every listed org; for example,
     * root usegrouptl false and IDs [7,8] give {"7":false,"8":false}. When groupleaderctl is false
     * or absent, or no root is found, getParamBatch reads each org's own value.
     */
    public static Map<String, Boolean> getOpenTeamLeaderByBatch(List<Long> orgIdList) {
        log.info("TeamLeaderApi.getOpenTeamLeaderByBatch start");
        Map<String, Boolean> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(orgIdList)) {
            log.info("TeamLeaderApi.getOpenTeamLeaderByBatch orgIdList is empty");
            return map;
        }
        // 获取共享服务组织视图的根组织
        Long rootOrgId = getSscViewRootOrgId();
        if (null != rootOrgId && rootOrgId != 0L) {
            AppParam appParam = new AppParam("83bfebc8000020ac", "12", rootOrgId, Long.valueOf(0L));
            Object rootParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "groupleaderctl");
            if (null != rootParam) {
                // groupleaderctl must be a Boolean when present, for this unboxing cast.
                boolean result = (boolean) rootParam;
                //groupleaderctl 是否开启了总控制，用来控制整个部署的开启和关闭
                if (result) {
                    //根节点的是否开启组长变更
                    boolean openTeamLeader = getBooleanParam("usegrouptl", rootOrgId, false);
                    for (Long orgId : orgIdList) {
                        map.put(String.valueOf(orgId), openTeamLeader);
                    }
                    log.info("TeamLeaderApi.getOpenTeamLeaderByBatch size = {}, rootOrgId = {} , openTeamLeader = {}", map.size(), rootOrgId, openTeamLeader);
                    return map;
                }
            }
        }
        return getParamBatch("usegrouptl", orgIdList);
    }

    /**
     * Makes the same decision as getOpenTeamLeaderByBatch for one org: the root's usegrouptl wins
     * when groupleaderctl is on, otherwise the org's own usegrouptl applies, defaulting to false.
     */
    public static boolean isOpenTeamleader(String orgId) {
        // 获取共享服务组织视图的根组织
        Long rootOrgId = getSscViewRootOrgId();
        if (null != rootOrgId && rootOrgId != 0L) {
            AppParam appParam = new AppParam("83bfebc8000020ac", "12", rootOrgId, Long.valueOf(0L));
            Object rootParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "groupleaderctl");
            if (null != rootParam) {
                boolean result = (boolean) rootParam;
                //groupleaderctl 是否开启了总控制，用来控制整个部署的开启和关闭
                if (result) {
                    //根节点的是否开启组长变更
                    boolean openTeamLeader = getBooleanParam("usegrouptl", rootOrgId, false);
                    log.info("TeamLeaderApi.isOpenTeamleader subOrgId = {}, rootOrgId = {} , openTeamLeader = {}", orgId, rootOrgId, openTeamLeader);
                    return openTeamLeader;
                }
            }
        }
        // orgId must parse as a long, or NumberFormatException is thrown.
        boolean openSubOrg = getBooleanParam("usegrouptl", Long.parseLong(orgId), false);
        log.info("TeamLeaderApi.isOpenTeamleader subOrgId = {}, rootOrgId = {} , openSubOrg = {}", orgId, rootOrgId, openSubOrg);
        return openSubOrg;
    }

    /**
     * Looks up the view ID for type "12", then that view's root org. It returns null when the map
     * has no entry for the view, and callers check for that as well as for zero.
     */
    private static Long getSscViewRootOrgId() {
        List<Long> viewIdList = new ArrayList<>();
        Long sscViewId = OrgUnitServiceHelper.getViewIdByType("12");
        viewIdList.add(sscViewId);
        Map<Long, Long> rootOrgIdMap = OrgUnitServiceHelper.getRootOrgId(viewIdList);
        return rootOrgIdMap.get(sscViewId);
    }
}
