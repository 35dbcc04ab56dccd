// Stand-in for the host platform's class: names an application parameter set: the application and the organisation.
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    private String viewType;
    private Long actBookId;

    /** The parameters of an application for an org seen in a view type (e.g. "12"), and an accounting book. */
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this(appId, orgId);
        this.viewType = viewType;
        this.actBookId = actBookId;
    }
}
