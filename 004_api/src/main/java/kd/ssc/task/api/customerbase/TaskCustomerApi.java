/*
 * Gives web API subclasses one way to reach the task micro-service. invokeTaskService forwards a
 * method name and its arguments to the fixed "ssc" / "task" / "ITaskService" business service and
 * returns the raw result, which the caller must cast.
 */
package kd.ssc.task.api.customerbase;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 任务web api基类：调用任务微服务ITaskService
 */
public abstract class TaskCustomerApi {

    private static final String CLOUD_ID = "ssc";

    private static final String APP_ID = "task";

    private static final String SERVICE_NAME = "ITaskService";

    /**
     * 按方法名调用任务微服务
     */
    protected Object invokeTaskService(String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, methodName, args);
    }
}
