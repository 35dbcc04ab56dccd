// Stand-in for the host platform's class: attachments; a URL is handed out as it is (no encryption here).
package kd.bos.servicehelper;

public class AttachmentServiceHelper {
    public static String getEncreptURL(String url) {
        return url;
    }
}
