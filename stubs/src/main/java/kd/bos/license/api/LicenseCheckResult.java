// Stand-in for the host platform's class: the answer of a licence check.
package kd.bos.license.api;

public class LicenseCheckResult {
    private Boolean hasLicense;
    private String msg;

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
