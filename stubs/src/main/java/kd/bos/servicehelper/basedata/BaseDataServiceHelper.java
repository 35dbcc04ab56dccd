// Stand-in for the host platform's class: base data and its control by organisation; read from the store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OrgChangeCheckDetail;
import standin.Store;
import standin.Trace;

public class BaseDataServiceHelper {
    /** The base data of that entity an organisation may use: what it created or what was assigned to it (useorg). */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId));
    }

    /**
     * Assigns the base data to the organisations; recorded. Answers the failures, data id to organisation id to reason:
     * here an organisation that is not in bos_org.
     */
    public static java.util.Map<Long, java.util.Map<Long, String>> batchAssignWithDetail(String entityNumber,
            Long createOrgId, List<Long> dataIds, List<Long> orgIds) {
        Trace.record("batchAssignWithDetail " + entityNumber + " " + dataIds + " from " + createOrgId + " to " + orgIds);
        java.util.Map<Long, java.util.Map<Long, String>> failures = new java.util.LinkedHashMap<>();
        for (Long orgId : orgIds) {
            if (Store.byId("bos_org", orgId) == null) {
                for (Long dataId : dataIds) {
                    failures.computeIfAbsent(dataId, k -> new java.util.LinkedHashMap<>()).put(orgId, "org not found");
                }
            }
        }
        return failures;
    }

    /** Recomputes which organisations may use the entity's base data, for those organisations; recorded. */
    public static void refreshBaseDataUseRange(String entityNumber, List<Long> orgIds) {
        Trace.record("refreshBaseDataUseRange " + entityNumber + " " + orgIds);
    }

    /**
     * Moves the root organisation's base data to the new root; answers the rows that are not private (control
     * strategy other than 7) and were created by the old root: those that need a look after the change.
     */
    public List<OrgChangeCheckDetail> changeRootOrgBdUp(long oldRootId, long newRootId) {
        Trace.record("changeRootOrgBdUp " + oldRootId + " -> " + newRootId);
        List<OrgChangeCheckDetail> details = new ArrayList<>();
        for (String entity : Store.entities()) {
            for (DynamicObject row : Store.rows(entity)) {
                if (row.getLong("createorg") == oldRootId && !"7".equals(row.getString("ctrlstrategy"))) {
                    details.add(new OrgChangeCheckDetail(entity, row.getPkValue(), row.getString("number")));
                }
            }
        }
        return details;
    }
}
