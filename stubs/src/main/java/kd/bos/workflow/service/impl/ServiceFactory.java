// Stand-in for the host platform's workflow service factory.
package kd.bos.workflow.service.impl;

public class ServiceFactory {

    /** The workflow service by its interface. */
    public static <T> T getService(Class<T> type) {
        return type == kd.bos.workflow.service.WorkflowService.class ? type.cast(new WorkflowServiceImpl()) : null;
    }

    public static Object getService(String name) {
        if ("WorkflowService".equals(name)) {
            return new WorkflowServiceImpl();
        }
        return null;
    }
}
