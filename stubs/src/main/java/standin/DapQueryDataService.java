// Stand-in for the voucher-tracking service of another application (ai DapQueryDataService), which the host reaches by
// microservice: the vouchers generated from bills, from the store's ai_daptracker rows (sourcebillid, voucherid).
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DapQueryDataService {

    /** Each bill id to the ids of the vouchers generated from it (an empty set when none). */
    public Map<Long, Set<Long>> getVoucherInfofromBill(String billTypeNumber, Set<Long> billIds) {
        Map<Long, Set<Long>> vouchers = new LinkedHashMap<>();
        for (Long billId : billIds) {
            Set<Long> ids = new LinkedHashSet<>();
            for (DynamicObject row : Store.rows("ai_daptracker")) {
                if (billId.equals(row.getLong("sourcebillid"))) {
                    ids.add(Long.valueOf(row.getString("voucherid")));
                }
            }
            vouchers.put(billId, ids);
        }
        return vouchers;
    }
}
