// Stand-in for the host platform's class: who is signed in, as the scenario says.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private long orgId = 1L;
    private String lang = "zh_CN";

    /**
     * One shared context here, not one per request thread as on the platform.
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return "user" + userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return Lang.from(lang);
    }

    /**
     * Fixed values here and below, unlike the platform's per-session ones.
     */
    public String getAccountId() {
        return "standin";
    }

    public String getTenantId() {
        return "standin";
    }

    public String getTenantCode() {
        return "standin";
    }

    public String getTraceId() {
        return "standin";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }

    public String getClientFullContextPath() {
        return "http://localhost/ierp/";
    }

    /** The id of the signed-in session. */
    public String getGlobalSessionId() {
        return "session-" + userId;
    }
}
