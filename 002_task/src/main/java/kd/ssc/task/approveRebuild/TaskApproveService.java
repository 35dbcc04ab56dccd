package kd.ssc.task.approveRebuild;

import java.util.Map;

import kd.ssc.task.approveRebuild.core.CoreTaskApprove;
import kd.ssc.task.approveRebuild.core.CoreTaskApproveCheckWrapper;
import kd.ssc.task.approveRebuild.core.CoreTaskApproveSyncWrapper;

/**
 * 任务审核服务：页面提交的单个任务审核（通过、不通过、挂起、退扫）
 */
public class TaskApproveService {

    /**
     * 提交审核，返回 success（"true"/"false"）、msg、msgType 等结果
     */
    public Map<String, Object> taskApproveSubmit(Map<String, Object> paramMap) {
        // The check wrapper runs around the sync wrapper, as in the batch service.
        CoreTaskApprove coreTaskApprove = new CoreTaskApproveCheckWrapper(new CoreTaskApproveSyncWrapper());
        // A new wrapper chain is built on every call, so nothing from one submit is kept on this
        // service.
        return coreTaskApprove.taskApproveSubmit(paramMap);
    }
}
