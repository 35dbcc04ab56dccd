// Stand-in for the host platform's class: an attachment panel; the attachments it shows are kept and recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Trace;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachments = new ArrayList<>();

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = new ArrayList<>(attachments);
        Trace.record("attachments " + getKey() + ": " + attachments.size());
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }
}
