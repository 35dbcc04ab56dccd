/*
 * Runs an intelligent decision analysis for one task and then a forecast. execute submits run to a
 * shared pool, and run wraps call, saving a CALL_ERROR result if call throws. call looks up schema
 * ids for the bill type and task type pair. If any exist, it builds the bill data entity, runs
 * decisionAnalysis and saves the result. It then runs NsynForecast either inline or on the pool,
 * as set by asyncPredict, which must therefore be set before execute or call.
 */
package kd.ssc.smartApproval.predict;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.ssc.smartApproval.enums.IDISchemaStatusEnum;
import kd.ssc.smartApproval.pojo.IDISchemaResult;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;
import kd.ssc.task.service.approve.impl.IntelligentDecisionServiceImpl;

/**
 * 智能审批
 */
public class IntelligentExecutor implements Runnable, Callable<IDISchemaResult> {

    /**
     * This pool is static, so every instance shares its two threads for both submitted executors
     * and asynchronous forecasts.
     */
    private static final ThreadPool POOL_PREDICT = ThreadPools.newFixedThreadPool("IntelligentExecutorPool", 2);
    private static final Log LOG = LogFactory.getLog("IntelligentExecutor");

    private final long taskId;
    private final long taskTypeId;
    private final long billTypeId;
    private final String billId;
    /**
     * Defaults to false, so the forecast runs on the calling thread unless the flag is set
     * beforehand.
     */
    private boolean asyncPredict = false;


    public IntelligentExecutor(long taskId, long taskTypeId, long billTypeId, String billId){
        this.taskId = taskId;
        this.taskTypeId = taskTypeId;
        this.billTypeId = billTypeId;
        this.billId = billId;
    }

    public void setAsyncPredict(boolean asyncPredict) {
        LOG.info("调整是否为异步预测：" + asyncPredict);
        this.asyncPredict = asyncPredict;
    }

    /**
     * 提交到线程池
     */
    public void execute(){
        POOL_PREDICT.execute(this);
    }

    @Override
    public void run() {
        try {
            call();
        } catch (Exception e){
            // On failure a fresh result for the task is built with CALL_ERROR status and saved, so
            // a failed run still records an outcome.
            IDISchemaResult schemaResult = new IDISchemaResult(taskId);
            schemaResult.setSchemaStatus(IDISchemaStatusEnum.CALL_ERROR);
            schemaResult.save();
            LOG.error("调用数据洞察发生异常:", e);
        }
    }

    @Override
    public IDISchemaResult call(){
        //需要数据洞察预测方案ID
        List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId, taskTypeId);

        IDISchemaResult schemaResult = new IDISchemaResult(taskId);
        // With no schema ids, no analysis or save happens and the returned result is the bare one
        // built from taskId; the forecast still runs.
        if(idiSchemaList != null && !idiSchemaList.isEmpty()) {
            DynamicObject dataEntity = dataEntity();
            IntelligentDecisionServiceImpl decisionService = new IntelligentDecisionServiceImpl();
            DecisionResult decisionResult = decisionService.decisionAnalysis(taskId, null, dataEntity, idiSchemaList);

            schemaResult.setBy(decisionResult);
            schemaResult.save();
        }
        //智能预测
        NsynForecast forecast = new NsynForecast(taskId, billId);
        // When asynchronous, the forecast is queued on the same pool and call returns without
        // waiting for it.
        if(this.asyncPredict) {
            POOL_PREDICT.execute(forecast);
        }else{
            forecast.run();
        }

        return schemaResult;
    }


    private DynamicObject dataEntity(){
        // Loads the task to get its bill id, then the task bill to find the entity number of the
        // bound bill.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskId, "task_task");

        // Reads billid from the loaded task rather than using the billId field passed to the
        // constructor.
        String billId = taskObj.getString("billid");

        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(billTypeId, "task_taskbill");
        String billType  = taskBill.getString("bindbill.number");

        Object bizDataTag = taskObj.get("bizdata_tag");
        String bizdata = null;
        // A null or empty bizdata_tag leaves bizdata null, so the bill is loaded from storage.
        // Otherwise the stored JSON is deserialized against the bill entity's type.
        if (bizDataTag != null) {
            String tmpStr = bizDataTag.toString();
            if (!StringUtils.isEmpty(tmpStr)) {
                bizdata = tmpStr;
            }
        }

        DynamicObject dataEntity;
        if (bizdata == null) {
            dataEntity = BusinessDataServiceHelper.loadSingle(billId,billType);
        } else {
            DynamicObjectSerializationBinder binder = new
                    DynamicObjectSerializationBinder((DynamicObjectType)ORM.create().getDataEntityType(billType));
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
        }
        return dataEntity;
    }
}
