/*
 * Blocks form opening unless the current user belongs to the shared-service license group. If the
 * user is not in the group, the pre-open event is cancelled with the license service's message.
 */
package kd.ssc.task.util;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 共享许可校验
 */
public class SscLicenseUtil {

    private static final Log log = LogFactory.getLog(SscLicenseUtil.class);

    /**
     * 共享5.0许可分组
     */
    private static final Long GROUP_SSC_5_0 = 501L;

    /**
     * 校验当前用户是否分配了共享5.0分组许可；没有许可时不打开表单，并给出许可服务的提示。
     *
     * @param e      打开表单前事件
     * @param formId 表单标识
     * @return 是否有许可
     */
    public static boolean checkGroupLicense5_0(PreOpenFormEventArgs e, String formId) {
        long userId = RequestContext.get().getCurrUserId();
        LicenseCheckResult result = LicenseServiceHelper.checkUserInGroup(userId, GROUP_SSC_5_0);
        // A null result counts as no license, as does a hasLicense that is null or false. For a
        // null result the cancel message is null.
        if (result == null || !Boolean.TRUE.equals(result.getHasLicense())) {
            log.info("SscLicenseUtil.checkGroupLicense5_0 no license, formId = {}, userId = {}", formId, userId);
            e.setCancel(true);
            e.setCancelMessage(result == null ? null : result.getMsg());
            return false;
        }
        return true;
    }
}
