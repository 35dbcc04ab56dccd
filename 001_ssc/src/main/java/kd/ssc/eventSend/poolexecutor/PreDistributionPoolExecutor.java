/*
 * Runs task pre-distribution on a fixed pool of four threads: the constructor captures the center
 * id and task ids, and execute queues the instance. run calls the task service's taskPreDistribute
 * and logs the task ids missing from its successTaskIds. Every exception is caught and logged
 * inside run, so the caller never sees a failure.
 */
package kd.ssc.eventSend.poolexecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;

public class PreDistributionPoolExecutor implements Runnable {
    /**
     * Created once and shared by every instance, so at most four pre-distributions run at the same
     * time.
     */
    private static final ThreadPool pool;
    private static final Log logger = LogFactory.getLog(PreDistributionPoolExecutor.class);

    static {
        pool = ThreadPools.newFixedThreadPool("SSC_Task_Pre_Distribution", 4);
    }

    public void execute() {
        pool.execute(this);
    }

    @Override
    public void run() {
        try {
            // Checked again because the setters can change these fields after construction; an
            // invalid value makes the job do nothing.
            if (sscId == null || sscId <= 0 || CollectionUtils.isEmpty(taskIdList)) {
                return;
            }

            Map<String, Object> data;
            Map<String, Object> input = new HashMap<>();

            input.put("sscId", sscId);
            input.put("taskIdList", taskIdList);

            Map<String, Object> output =
                    (Map<String, Object>)DispatchServiceHelper
                            .invokeBizService("ssc", "task", "ITaskService",
                                    "taskPreDistribute", new Object[]{input});
            // A reply whose success value is not the string "true" is ignored without logging.
            if (output != null && "true".equals(output.get("success"))) {
                data = (Map<String, Object>)output.get("data");
                final List<Long> successTaskList = (List<Long>) data.get("successTaskIds");
                // Failed ids are the input minus successTaskIds, computed on a copy so the
                // caller's list is untouched; input [1,2,3] with successes [2] logs [1,3].
                final List<Long> failedTaskList = new ArrayList<>(taskIdList);
                failedTaskList.removeAll(successTaskList);
                if (!failedTaskList.isEmpty()) {
                    logger.error("预分配失败，失败的任务id列表：" + failedTaskList);
                }
            }
        } catch (Exception e) {
            logger.error("预分配异常", e);
        }
    }

    public PreDistributionPoolExecutor(Long sscId, List<Long> taskIdList) {
        this.sscId = sscId;
        this.taskIdList = taskIdList;
    }

    private Long sscId;
    private List<Long> taskIdList;

    public Long getSscId() {
        return sscId;
    }

    public void setSscId(final Long sscId) {
        this.sscId = sscId;
    }

    public List<Long> getTaskIdList() {
        return taskIdList;
    }

    public void setTaskIdList(final List<Long> taskIdList) {
        this.taskIdList = taskIdList;
    }
}
