/*
 * Wraps TaskApprovalForecast.predict for one task and bill in a Runnable, so the prediction can
 * run on another thread.
 */
package kd.ssc.smartApproval.predict;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 任务审核预测（可交给线程池异步执行）；预测失败只记日志
 */
public class NsynForecast implements Runnable {

    private static final Log LOG = LogFactory.getLog("NsynForecast");

    private final long taskId;
    private final String billId;

    public NsynForecast(long taskId, String billId) {
        this.taskId = taskId;
        this.billId = billId;
    }

    @Override
    public void run() {
        try {
            TaskApprovalForecast.predict(taskId, billId);
        } catch (Throwable e) {
            LOG.error("任务审核预测异常：", e);
        }
    }
}
