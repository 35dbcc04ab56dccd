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
