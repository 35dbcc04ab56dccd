package kd.ssc.task.business.workbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The extension application of a business application: the application of the same cloud that
 * extends it (masterid), where forms made by users of the shared-service centre are deployed.
 */
public class ExtAppUtil {

    /**
     * @return the extension application's id, or null when the application has none
     */
    public static String getExtApp(String bizCloudId, String bizAppId) {
        // Both master id and cloud must match. An application of another cloud with the same
        // master id is not returned.
        QFilter[] filters = {new QFilter("masterid", "=", bizAppId), new QFilter("bizcloud", "=", bizCloudId)};
        DynamicObject extApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", filters);
        return extApp == null ? null : extApp.getString("id");
    }
}
