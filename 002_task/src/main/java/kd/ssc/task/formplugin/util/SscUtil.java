/*
 * Works out which shared centers a user may view through a form. The permission service gives the
 * orgs where the user holds the view permission, and these are intersected with the orgs flagged
 * as centers, unless the user has every org or is a super user.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 共享中心工具类
 */
public class SscUtil {

    private static final String VIEW_PERMID = "47150e89000000ac";

    /**
     * 获取用户在该表单上有查看权限的共享中心
     *
     * @param userId 用户ID
     * @param formId 表单标识
     * @param appId  应用标识，为空时取ssc
     * @return 共享中心ID集合
     */
    public static List<Long> getAllPermSSC(long userId, String formId, String appId) {
        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", appId, formId, VIEW_PERMID);
        // Every org whose fisscc field is '1' counts as a center here.
        QFilter sscFilter = new QFilter("fisscc", QCP.equals, '1');
        if (!hasPermOrgs.hasAllOrgPerm() && !PermissionServiceHelper.isSuperUser(userId)) {
            List<Long> orgIds = hasPermOrgs.getHasPermOrgs();
            // With no permitted orgs, an empty list returns at once, without a query.
            if (orgIds == null || orgIds.isEmpty()) {
                return new ArrayList<>(0);
            }
            sscFilter = sscFilter.and(new QFilter("id", QCP.in, orgIds));
        }
        List<Long> sscIds = new ArrayList<>();
        // Results come back sorted by id.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {sscFilter}, "id")) {
            sscIds.add(org.getLong("id"));
        }
        return sscIds;
    }
}
