/*
 * Helpers for SLA forms. One picks the default shared-center organization for a new bill from the
 * organizations the user may use. The other loads a shared center's SLA initialization settings.
 */
package kd.ssc.sla;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * SLA 公共方法
 */
public class SlaUtil {

    /**
     * 新增单据时的共享中心：当前组织是有权限的共享中心时取当前组织，否则取第一个有权限的共享中心；没有则返回空串
     */
    public static String getSscOrgOnNew(long orgId, long userId, String appId, String entityId) {
        // Only userId, appId and entityId vary per call; the other permission arguments are fixed.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", appId, entityId, "47150e89000000ac");
        QFilter filter = new QFilter("fisscc", QCP.equals, "1");
        // With permission on all organizations no id restriction is added, so every shared-center
        // organization is a candidate.
        if (!permOrgs.hasAllOrgPerm()) {
            List<Long> orgIds = permOrgs.getHasPermOrgs();
            filter.and(new QFilter("id", QCP.in, orgIds));
        }
        List<Object> sscIds = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[] {filter}, "id", -1);
        if (sscIds.isEmpty()) {
            return "";
        }
        for (Object sscId : sscIds) {
            // Ids are compared as strings, so a boxed id from the query matches the primitive
            // orgId by value. Example: orgId 100 with results [5, 100] returns "100"; with [5, 7]
            // it returns "5".
            if (String.valueOf(orgId).equals(String.valueOf(sscId))) {
                return String.valueOf(orgId);
            }
        }
        // Falls back to the first id the query returned; no ordering is requested.
        return String.valueOf(sscIds.get(0));
    }

    /**
     * 共享中心的 SLA 初始化设置（是否完成初始化、结账组织、基准币别、汇率表）；没有维护时返回 null
     */
    public static DynamicObject getSscInitData(long sscId) {
        // Only the four listed fields are loaded, so callers can read just those from the returned
        // object.
        return BusinessDataServiceHelper.loadSingle("sla_initsetting", "isfinishinit,accountingorg,standardcurrency,exratetable",
                new QFilter[] {new QFilter("org", QCP.equals, sscId)});
    }
}
