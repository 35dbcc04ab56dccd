// Stand-in for the host platform's class: the approval-record control of a form; what it is given is recorded.
package kd.bos.workflow.component;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import standin.Trace;

public class ApprovalRecord extends Control {
    public void setParameters(Map<String, Object> parameters) {
        Trace.record("approvalRecord " + getKey() + " parameters " + new java.util.TreeMap<>(parameters));
    }

    /** The bill whose approval records the control shows. */
    public void setBusinessKey(String businessKey) {
        Trace.record("approvalRecord " + getKey() + " businessKey " + businessKey);
    }

    /** Records given as rows ({..., children: [...]}). */
    public void setData(List<Map<String, Object>> items) {
        Trace.record("approvalRecord " + getKey() + " data " + standin.Host.show(items));
    }

    public void setArData(List<IApprovalRecordGroup> groups) {
        Trace.record("approvalRecord " + getKey() + " groups " + groups.size());
    }
}
