// Stand-in for the host platform's class: keeps the attachments uploaded on a page (recorded).
package kd.bos.servicehelper.attachment;

public class AttachmentFieldServiceHelper {
    public static void saveTempAttachments(String pageId) {
        standin.Trace.record("saveTempAttachments " + pageId);
    }
}
