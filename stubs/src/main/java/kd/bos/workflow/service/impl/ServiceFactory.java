// Stand-in for the host platform's workflow service factory.
package kd.bos.workflow.service.impl;

public class ServiceFactory {

    public static Object getService(String name) {
        if ("WorkflowService".equals(name)) {
            return new WorkflowServiceImpl();
        }
        return null;
    }
}
