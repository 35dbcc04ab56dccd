// Stand-in for the host platform's class: hands out the host's own services.
package kd.bos.service;

import kd.bos.param.service.IParameterHelperService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ServiceSvcFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IParameterHelperService.class) {
            return (T) (IParameterHelperService) OrgUnitServiceHelper::getRootOrgId;
        }
        throw new IllegalArgumentException("no stand-in for host service " + type.getName());
    }
}
