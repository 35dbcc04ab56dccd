// Stand-in for the host platform's class: who may use what; read from the store's perm_userapp rows (user, app).
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class PermissionServiceHelper {
    /** The ids of the users given the application. */
    public static Set<Long> getAppUser(String appId) {
        Set<Long> users = new LinkedHashSet<>();
        for (DynamicObject row : Store.find("perm_userapp", new QFilter[] {new QFilter("app", "=", appId)})) {
            users.add(row.getLong("user"));
        }
        return users;
    }

    /**
     * 1 when the store holds a perm_userperm row (user, entity, permitem, org) for the user, entity and permission
     * item, whose org is none (0) or the given one; else 0. Records the check.
     */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        int result = 0;
        for (DynamicObject row : Store.find("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)})) {
            if (row.getLong("org") == 0 || (orgId != null && row.getLong("org") == orgId)) {
                result = 1;
            }
        }
        standin.Trace.record("checkPermission " + entityNum + " " + permItemId + " org " + orgId + ": " + result);
        return result;
    }

    /** The check without an org: the user holds the permission item in any org. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        boolean result = !Store.find("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)}).isEmpty();
        standin.Trace.record("checkPermission " + entityNum + " " + permItemId + ": " + result);
        return result;
    }

    /** The same check with the org view type (e.g. "12") the org is taken from. */
    public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum,
        String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    /** The same check on a dimension ("DIM_ORG": the org). */
    public static int checkPermission(Long userId, String dimType, Long orgId, String appId, String entityNum,
        String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    /** The orgs of the user's perm_userperm rows for the entity and permission item; a row of org 0 gives all orgs. */
    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId,
        String entityNum, String permItemId) {
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        boolean all = false;
        for (DynamicObject row : Store.find("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)})) {
            all |= row.getLong("org") == 0;
            orgs.add(row.getLong("org"));
        }
        return new kd.bos.permission.api.HasPermOrgResult(all, orgs);
    }

    /** Whether the user holds the permission item on the entity (perm_userperm row, in the org unless it is null). */
    public static boolean hasSpecificPerm(long userId, Long orgId, String entityNum, String permItemId) {
        for (DynamicObject row : Store.find("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)})) {
            if (orgId == null || row.getLong("org") == 0 || row.getLong("org") == orgId) {
                return true;
            }
        }
        return false;
    }

    /** Whether the store holds a perm_superuser row (user) for the user. */
    /** The orgs of all the user's perm_userperm rows; a row of org 0 gives all orgs. */
    public static kd.bos.permission.api.HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeDisabled) {
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        boolean all = false;
        for (DynamicObject row : Store.find("perm_userperm", new QFilter[] {new QFilter("user", "=", userId)})) {
            all |= row.getLong("org") == 0;
            if (!orgs.contains(row.getLong("org"))) {
                orgs.add(row.getLong("org"));
            }
        }
        return new kd.bos.permission.api.HasPermOrgResult(all, orgs);
    }

    public static boolean isSuperUser(long userId) {
        return !Store.find("perm_superuser", new QFilter[] {new QFilter("user", "=", userId)}).isEmpty();
    }
}
