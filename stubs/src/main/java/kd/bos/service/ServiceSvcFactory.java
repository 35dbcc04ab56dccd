// Stand-in for the host platform's class: hands out the host's own services.
package kd.bos.service;

import kd.bos.param.service.IParameterHelperService;

public class ServiceSvcFactory {
    /** The host's root organisation, which keeps the application parameters. */
    private static final long ROOT_ORG_ID = 100000L;

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IParameterHelperService.class) {
            return (T) (IParameterHelperService) () -> ROOT_ORG_ID;
        }
        throw new IllegalArgumentException("no stand-in for host service " + type.getName());
    }
}
