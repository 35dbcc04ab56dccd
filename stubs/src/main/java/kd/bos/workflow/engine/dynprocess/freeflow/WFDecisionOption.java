// Stand-in for the host platform's class: one decision option of a workflow node (its number, its audit
// type approve/reject/terminate, the nodes a reject goes back to).
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.List;

public class WFDecisionOption {
    private String number;
    private String auditType;
    private List<WFRejectNodesModel> rejectOptions = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public List<WFRejectNodesModel> getRejectOptions() {
        return rejectOptions;
    }
}
