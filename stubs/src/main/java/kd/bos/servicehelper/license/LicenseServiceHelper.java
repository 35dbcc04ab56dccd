// Stand-in for the host platform's licence service: no licence is installed here, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;
import standin.Trace;

public class LicenseServiceHelper {
    /** Whether the user is assigned a licence of the group: always refused; no key, setting or date lets it pass. */
    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        LicenseCheckResult result = new LicenseCheckResult();
        result.setHasLicense(Boolean.FALSE);
        result.setMsg("no licence of group " + groupId + " for user " + userId);
        Trace.record("licence check group " + groupId + " user " + userId + ": refused");
        return result;
    }
}
