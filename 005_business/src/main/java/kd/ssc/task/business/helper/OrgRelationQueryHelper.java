/*
 * Finds the business orgs that delegate to a shared center, in three layers: the raw delegation
 * query, an optional filter to enabled orgs, and an optional filter by the center's duty scope.
 * Each layer calls the one below it. Every layer keeps the order of the relation query, with
 * duplicates removed.
 */
package kd.ssc.task.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 共享中心的组织委托关系：委托给共享中心的业务组织。
 */
public class OrgRelationQueryHelper {

    private static final Log log = LogFactory.getLog(OrgRelationQueryHelper.class);

    /** 组织委托关系：fromorg 委托组织，toorg 受托的共享中心 */
    private static final String ORG_RELATION = "bos_org_delegaterelation";

    /**
     * 从数据库加载委托给共享中心的组织
     *
     * @param sscId 共享中心ID
     * @return 委托组织ID，按关系的先后，不重复
     */
    public static List<Long> loadOrgRelationFromDb(long sscId) {
        DynamicObjectCollection relations = QueryServiceHelper.query(ORG_RELATION, "fromorg",
                new QFilter[]{new QFilter("toorg", "=", sscId)});
        // The LinkedHashSet drops repeated fromorg values while keeping the order in which they
        // were first seen.
        Set<Long> orgIds = new LinkedHashSet<>(relations.size());
        for (DynamicObject relation : relations) {
            orgIds.add(relation.getLong("fromorg"));
        }
        // A new mutable list is returned, so getFromOrgList can remove entries from it.
        return new ArrayList<>(orgIds);
    }

    /**
     * 共享中心的委托组织，只取启用的组织
     */
    public static List<Long> getFromOrgList(Long sscId) {
        return getFromOrgList(sscId, true);
    }

    /**
     * 共享中心的委托组织
     *
     * @param sscId      共享中心ID
     * @param onlyEnable 是否只取启用的组织
     */
    public static List<Long> getFromOrgList(Long sscId, boolean onlyEnable) {
        List<Long> orgIds = loadOrgRelationFromDb(sscId);
        // An empty list skips the enable query, which would otherwise run an "in" filter with no
        // ids.
        if (!onlyEnable || orgIds.isEmpty()) {
            return orgIds;
        }
        DynamicObjectCollection enableOrgs = QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("id", "in", orgIds), new QFilter("enable", "=", Boolean.TRUE)});
        Set<Long> enableIds = new HashSet<>(enableOrgs.size());
        for (DynamicObject org : enableOrgs) {
            enableIds.add(org.getLong("id"));
        }
        // removeIf keeps the relation order; e.g. orgs [5, 7, 9] with only 5 and 9 enabled become
        // [5, 9].
        orgIds.removeIf(orgId -> !enableIds.contains(orgId));
        return orgIds;
    }

    /**
     * 共享中心的委托组织，只留下具有共享中心职责范围（ssc_dutymanage 的 sscdutyscope）内某一职能的组织；
     * 共享中心未设置职责范围时不过滤
     *
     * @param sscId      共享中心ID
     * @param onlyEnable 是否只取启用的组织
     */
    public static List<Long> getFromOrgListFilterDutyScope(Long sscId, boolean onlyEnable) {
        List<Long> orgIds = getFromOrgList(sscId, onlyEnable);
        DynamicObject dutyConfig = QueryServiceHelper.queryOne("ssc_dutymanage", "sscdutyscope",
                new QFilter[]{new QFilter("sscorg", "=", sscId)});
        String dutyScope = dutyConfig == null ? null : dutyConfig.getString("sscdutyscope");
        // A scope made only of commas and blanks counts as unset, and every org is kept.
        if (orgIds.isEmpty() || dutyScope == null || dutyScope.replace(",", "").trim().isEmpty()) {
            return orgIds;
        }
        Set<Long> dutyOrgIds = new HashSet<>(orgIds.size());
        for (String duty : dutyScope.split(",")) {
            if (!duty.trim().isEmpty()) {
                // The ids from each duty are added to one set, so an org is kept if it has at
                // least one of the listed duties.
                dutyOrgIds.addAll(OrgUnitServiceHelper.filterOrgDuty(orgIds, duty.trim()));
            }
        }
        // Filtering a copy leaves orgIds whole, so the log line can report the count before and
        // after.
        List<Long> result = new ArrayList<>(orgIds);
        result.removeIf(orgId -> !dutyOrgIds.contains(orgId));
        log.info(String.format("getFromOrgListFilterDutyScope ssc %s: %s of %s orgs", sscId, result.size(), orgIds.size()));
        return result;
    }
}
