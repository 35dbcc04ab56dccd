// Stand-in for the host platform's class: the organisation tree; read from the store's bos_org rows.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {
    /** The host's root organisation, always there, where the store holds no organisation tree. */
    public static final long ROOT_ORG_ID = 100000L;

    /** The first organisation without a parent; the host's root organisation when the store has none. */
    public static long getRootOrgId() {
        for (DynamicObject org : Store.rows("bos_org")) {
            if (org.get("parent") == null || org.getLong("parent") == 0L) {
                return org.getLong("id");
            }
        }
        return ROOT_ORG_ID;
    }

    /** The organisations under the given ones in the store's bos_org tree (parent links), the given ones too when includeSelf. */
    public static java.util.List<Long> getAllSubordinateOrgs(Long viewType, java.util.List<Long> orgIds, boolean includeSelf) {
        java.util.List<Long> result = new java.util.ArrayList<>();
        java.util.Deque<Long> todo = new java.util.ArrayDeque<>(orgIds);
        if (includeSelf) {
            result.addAll(orgIds);
        }
        while (!todo.isEmpty()) {
            Long parent = todo.poll();
            for (DynamicObject org : Store.rows("bos_org")) {
                Long id = org.getLong("id");
                if (org.get("parent") != null && parent != null && parent == org.getLong("parent.id") && !result.contains(id)) {
                    result.add(id);
                    todo.add(id);
                }
            }
        }
        return result;
    }

    /**
     * The tree's root node: the organisation of the param's id, or the root organisation for id 0 (store's bos_org rows,
     * parent links); null when it must be in range (buildRootNodeInRange) and the param's filters leave it out.
     */
    public static kd.bos.entity.tree.TreeNode getTreeRootNodeById(kd.bos.org.model.OrgTreeParam param) {
        long id = param.getId() == 0L ? getRootOrgId() : param.getId();
        DynamicObject org = Store.byId("bos_org", id);
        if (org == null || param.isBuildRootNodeInRange() && !inRange(org, param)) {
            return null;
        }
        return node(org);
    }

    /** The organisations whose parent is the param's id and that meet its filters, as tree nodes. */
    public static java.util.List<kd.bos.entity.tree.TreeNode> getTreeChildren(kd.bos.org.model.OrgTreeParam param) {
        java.util.List<kd.bos.entity.tree.TreeNode> children = new java.util.ArrayList<>();
        for (DynamicObject org : Store.rows("bos_org")) {
            if (org.get("parent") != null && org.getLong("parent.id") == param.getId() && inRange(org, param)) {
                children.add(node(org));
            }
        }
        return children;
    }

    private static boolean inRange(DynamicObject org, kd.bos.org.model.OrgTreeParam param) {
        return kd.bos.orm.query.QFilter.testAll(param.getCustomFilterList() == null ? null
            : param.getCustomFilterList().toArray(new kd.bos.orm.query.QFilter[0]), org);
    }

    private static kd.bos.entity.tree.TreeNode node(DynamicObject org) {
        String parentId = org.get("parent") == null ? "" : String.valueOf(org.getLong("parent.id"));
        return new kd.bos.entity.tree.TreeNode(parentId, String.valueOf(org.getPkValue()), String.valueOf(org.get("name")));
    }

    /** The view of an organisation duty type: here a view is known by its type's number. */
    public static Long getViewIdByType(String viewType) {
        return Long.valueOf(viewType);
    }

    /** Each view's root organisation (the store's one root serves every view). */
    public static java.util.Map<Long, Long> getRootOrgId(java.util.List<Long> viewIds) {
        java.util.Map<Long, Long> result = new java.util.HashMap<>();
        for (Long viewId : viewIds) {
            result.put(viewId, getRootOrgId());
        }
        return result;
    }

    /** Every organisation of the view type: here every bos_org row. */
    public static java.util.List<Long> getAllOrg(String viewType) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (DynamicObject org : Store.rows("bos_org")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /** The given organisations that hold the duty: their bos_org row has a "structure" entry row whose view is the duty's number. */
    public static java.util.List<Long> filterOrgDuty(java.util.List<Long> orgIds, String duty) {
        java.util.List<Long> result = new java.util.ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject org = Store.byId("bos_org", orgId);
            kd.bos.dataentity.entity.DynamicObjectCollection structure = org == null ? null : org.getDynamicObjectCollection("structure");
            for (int i = 0; structure != null && i < structure.size(); i++) {
                if (duty.equals(structure.get(i).getString("view")) && !result.contains(orgId)) {
                    result.add(orgId);
                }
            }
        }
        return result;
    }
}
