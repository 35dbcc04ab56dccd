// Stand-in for the host platform's class: hands out the host's base-data service.
package kd.bos.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ServiceFactory {

    /** The base-data service: an organisation may use the rows it created and those created at the root organisation. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IBaseDataService.class) {
            return (T) (IBaseDataService) (entityName, orgId) -> new QFilter("createorg", "=", orgId)
                    .or(new QFilter("createorg", "=", OrgUnitServiceHelper.getRootOrgId()));
        }
        throw new IllegalArgumentException("no stand-in for host service " + type.getName());
    }
}
