package kd.ssc.task.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.dto.SynBailedOrgDTO;

/**
 * Synchronises the applicable organizations (sscbillorgpar) of business bills (task_taskbill) with
 * the organizations delegated to their sharing center.
 */
public class OrganizationSynchronizeUtil {

    private static final Log log = LogFactory.getLog(OrganizationSynchronizeUtil.class);

    /**
     * The list is kept as given, not copied.
     */
    private final List<SynBailedOrgDTO> dtos;

    public OrganizationSynchronizeUtil(List<SynBailedOrgDTO> dtos) {
        this.dtos = dtos;
    }

    /**
     * For the scheduled sync: each bill is checked first, as BizBillSynOrgValidator does for an
     * effective bill; a bill whose delegated organizations are used by another effective bill of
     * the same bound bill and condition keeps its organizations, and the reason goes to the sync
     * log (task_synorglog, status "2"). The others are synced and logged with status "1".
     */
    public void synBailedOrganizationForList() {
        List<DynamicObject> logs = new ArrayList<>(dtos.size());
        for (SynBailedOrgDTO dto : dtos) {
            // Delegated organizations are looked up per bill, so bills of the same center repeat
            // the query.
            List<Long> bailedOrgs = getBailedOrgs(dto);
            // A copy is passed, so the check cannot change the list that is later written to the
            // bill.
            Map.Entry<Boolean, String> validateResult = BizBillValidateUtil.validateOrgUsed(new ArrayList<>(bailedOrgs),
                    dto.getBizBillId(), dto.getBindBill(), dto.getAppCondId());
            if (validateResult.getKey()) {
                synBizBill(dto.getBizBillId(), bailedOrgs);
                // A bill that no longer exists still gets status "1", because synBizBill only logs
                // and returns.
                logs.add(newSynLog(dto.getBizBillId(), "1", null));
            } else {
                logs.add(newSynLog(dto.getBizBillId(), "2", validateResult.getValue()));
            }
        }
        // The logs are saved in one call after the loop. A failure midway leaves bills that were
        // already synced without log records.
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * For callers that checked the bills already: each bill's applicable organizations become the
     * organizations delegated to its sharing center.
     */
    public void synBailedOrganizationWithoutValidate() {
        for (SynBailedOrgDTO dto : dtos) {
            synBizBill(dto.getBizBillId(), getBailedOrgs(dto));
        }
    }

    private List<Long> getBailedOrgs(SynBailedOrgDTO dto) {
        return OrgRelationQueryHelper.getFromOrgListFilterDutyScope(dto.getSscid(), false);
    }

    private void synBizBill(long bizBillId, List<Long> bailedOrgs) {
        DynamicObject bizBill = BusinessDataServiceHelper.loadSingle(bizBillId, "task_taskbill");
        if (bizBill == null) {
            log.info("业务单据不存在：" + bizBillId);
            return;
        }
        DynamicObjectCollection orgs = bizBill.getDynamicObjectCollection("sscbillorgpar");
        // The entries are replaced wholesale. An empty organization list leaves the bill with no
        // applicable organizations.
        orgs.clear();
        for (Long orgId : bailedOrgs) {
            DynamicObject org = orgs.addNew();
            // Both the loaded organization and its id are set; this is one load per organization.
            org.set("fbasedataid", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
            org.set("fbasedataid_id", orgId);
        }
        SaveServiceHelper.save(new DynamicObject[]{bizBill});
    }

    private DynamicObject newSynLog(long bizBillId, String synStatus, String msg) {
        DynamicObject synLog = BusinessDataServiceHelper.newDynamicObject("task_synorglog");
        synLog.set("syntime", new Date());
        synLog.set("taskbill", bizBillId);
        synLog.set("synstatus", synStatus);
        if (msg != null) {
            // As the schedule does, the short message is cut to 251 characters; the whole goes to
            // stackinfo_tag.
            synLog.set("stackinfo", msg.length() > 251 ? msg.substring(0, 251) : msg);
            synLog.set("stackinfo_tag", msg);
        }
        return synLog;
    }
}
