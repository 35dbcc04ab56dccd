/*
 * Asks the ai/aipredict business service to predict one task's approval outcome and stores the
 * JSON answer in task_approval_result, one row per task. The row is loaded by task id and reused
 * when present, so a new prediction replaces the old one. Bill number and subject are copied from
 * task_task when that task is found.
 */
package kd.ssc.smartApproval.predict;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务审核预测：调用AI预测服务，结果存入 task_approval_result（一个任务一行）
 */
public class TaskApprovalForecast {

    private static final Log LOG = LogFactory.getLog(TaskApprovalForecast.class);

    private static final String ENTITY = "task_approval_result";

    /**
     * 预测任务的审核结果并保存；已有预测时覆盖。服务没有回应时抛出 KDException
     */
    public static void predict(long taskId, String billId) {
        Object answer = DispatchServiceHelper.invokeBizService("ai", "aipredict", "ITaskApprovalPredictService",
                "predict", taskId, billId);
        // A null answer aborts before anything is written, so any earlier prediction row stays
        // unchanged.
        if (answer == null) {
            throw new KDException(new ErrorCode("ssc.task.predict.noanswer", ResManager.loadKDString(
                    "AI预测服务没有返回结果。", "TaskApprovalForecast_0", "ssc-task-common")));
        }
        LOG.info("任务审核预测结果：" + answer);
        // The answer's text must be a JSON object. A parse failure propagates to the caller, which
        // NsynForecast only logs.
        JSONObject result = JSON.parseObject(answer.toString());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY,
                "id,taskid,billnumber,subject,billid,predictpass,breakrule,operation,withdrawal,similartask,factors,suggestdetail,predicttime",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("taskid", taskId);
        }
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "billnumber,subject",
                new QFilter("id", "=", taskId).toArray());
        // If the task is not found, an existing row keeps its earlier bill number and subject, and
        // a new row leaves them unset.
        if (task != null) {
            row.set("billnumber", task.getString("billnumber"));
            row.set("subject", task.getString("subject"));
        }
        row.set("billid", billId);
        row.set("predictpass", result.getString("predictpass"));
        row.set("breakrule", jsonText(result, "breakrule"));
        row.set("operation", jsonText(result, "operation"));
        row.set("withdrawal", jsonText(result, "withdrawal"));
        row.set("similartask", jsonText(result, "similartask"));
        row.set("factors", jsonText(result, "factors"));
        row.set("suggestdetail", result.getString("suggestdetail"));
        // Stamped with the time of this save, so it reflects the latest overwrite.
        row.set("predicttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static String jsonText(JSONObject result, String key) {
        Object value = result.get(key);
        // A missing key is stored as the empty JSON array "[]". A present value, for example the
        // list ["r1"], is written back as JSON text.
        return value == null ? "[]" : JSON.toJSONString(value);
    }
}
