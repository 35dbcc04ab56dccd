// Stand-in for the host platform's class: builds the platform's web addresses; here under http://localhost/ierp.
package kd.bos.url;

public class UrlService {
    private static final String DOMAIN = "http://localhost/ierp";

    public static String getDomainContextUrl() {
        return DOMAIN;
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return DOMAIN;
    }

    public static String getAttachmentFullUrl(String path) {
        return DOMAIN + "/attachment/download.do?path=" + path;
    }

    public static String getAttachmentPreviewUrl(String path) {
        return DOMAIN + "/attachment/preview.do?path=" + path;
    }

    public static String getImageFullUrl(String path) {
        return DOMAIN + "/image/" + path;
    }
}
