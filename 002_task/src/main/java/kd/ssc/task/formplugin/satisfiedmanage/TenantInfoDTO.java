/*
 * Holds the tenant data the questionnaire platform returns as plain string properties whose names
 * keep the underscore form. Its log text leaves out mobile and email as well as both keys.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

/**
 * 问卷平台返回的租户信息
 */
public class TenantInfoDTO {
    private String org_id;
    private String username;
    private String mobile;
    private String email;
    /**
     * The expiry stays as text, and nothing here parses or checks it.
     */
    private String expire_dt;
    private String instance_id;
    private String status;
    /**
     * This class only stores it and hands it back through its getter.
     */
    private String secret_key;
    /**
     * The AES key arrives as text, the same form SatisfiedAesUtil takes a key in, as the UTF-8
     * bytes of a string.
     */
    private String aes_key;
    private String url;

    public String getOrg_id() {
        return org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExpire_dt() {
        return expire_dt;
    }

    public void setExpire_dt(String expire_dt) {
        this.expire_dt = expire_dt;
    }

    public String getInstance_id() {
        return instance_id;
    }

    public void setInstance_id(String instance_id) {
        this.instance_id = instance_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public void setSecret_key(String secret_key) {
        this.secret_key = secret_key;
    }

    public String getAes_key() {
        return aes_key;
    }

    public void setAes_key(String aes_key) {
        this.aes_key = aes_key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The tenant without its keys, for the log. */
    @Override
    public String toString() {
        // A null property prints as the word null.
        return "TenantInfoDTO{org_id=" + org_id + ", username=" + username + ", instance_id=" + instance_id + ", status="
                + status + ", expire_dt=" + expire_dt + ", url=" + url + "}";
    }
}
