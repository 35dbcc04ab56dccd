/*
 * Template for turning a business bill into a task_task row. createTask runs prepareTaskData, the
 * duplicate check, packTask, the save and afterCreateTask in that order. Subclasses supply the
 * bill type and task type, and fill source, the external system, the bill data and the applier in
 * afterPrepareTaskData. The protected fields are state filled step by step, so each step relies on
 * the earlier ones: packTask reads billType, taskType and billData, and the returned id is read
 * from task after saving.
 */
package kd.ssc.task.create;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.TaskErrorCodeEnum;

/**
 * 创建任务的公共流程：准备数据、判断任务是否已存在、组装任务、保存、创建后处理。
 */
public abstract class AbstractCreateTask {

    private static final Log log = LogFactory.getLog(AbstractCreateTask.class);

    protected String billID;
    protected String executeOprt;
    protected String reverseOprt;
    protected String assignID;
    protected boolean isFromExternalSystem;
    /** 任务来源，见 Source */
    protected int source;
    protected DynamicObject extenderp;
    protected DynamicObject billData;
    protected DynamicObject billType;
    protected DynamicObject taskType;
    protected DynamicObject task;
    /** 申请人ID */
    protected long applier;

    protected abstract DynamicObject getBillType();

    protected abstract DynamicObject getTaskType();

    /**
     * 业务单据、任务类型加载后，设置来源、业务系统、单据数据和申请人
     */
    protected abstract void afterPrepareTaskData();

    /**
     * @return 任务ID，任务已存在时为0
     */
    protected long createTask() {
        // Throws before any query runs if the bill type or task type is missing.
        prepareTaskData();
        if (isTaskExist()) {
            log.info("AbstractCreateTask.createTask: 任务已存在, billID = " + billID + ", assignID = " + assignID);
            // Returning 0 tells the caller the task is a duplicate without raising an exception.
            return 0L;
        }
        packTask();
        // afterCreateTask runs only after a successful save, and the returned id is read from the
        // saved object.
        SaveServiceHelper.save(new DynamicObject[]{task});
        afterCreateTask();
        return task.getLong("id");
    }

    protected void prepareTaskData() {
        billType = getBillType();
        if (billType == null) {
            throw new KDException(new ErrorCode(TaskErrorCodeEnum.C_BILLTYPE_NOTEXISTS.getCode(),
                    TaskErrorCodeEnum.C_BILLTYPE_NOTEXISTS.getMessage()));
        }
        taskType = getTaskType();
        if (taskType == null) {
            throw new KDException(new ErrorCode(TaskErrorCodeEnum.C_TASKTYPE_NOTEXISTS.getCode(),
                    TaskErrorCodeEnum.C_TASKTYPE_NOTEXISTS.getMessage()));
        }
        // Runs last so the subclass can use the bill type and task type that were just loaded.
        afterPrepareTaskData();
    }

    /**
     * 同一单据、同一任务类型、同一工作流任务下已有任务时视为已存在
     */
    protected boolean isTaskExist() {
        // Example: billID "1001" with no assignment looks for assignid "" under that bill, bill
        // type and task type. A null assignID is always compared as the empty string.
        QFilter[] filters = new QFilter[]{
                new QFilter("billid", "=", billID),
                new QFilter("billtype", "=", billType.getPkValue()),
                new QFilter("tasktypeid", "=", taskType.getPkValue()),
                new QFilter("assignid", "=", assignID == null ? "" : assignID)
        };
        return QueryServiceHelper.exists("task_task", filters);
    }

    protected void packTask() {
        task = BusinessDataServiceHelper.newDynamicObject("task_task");
        String billNumber = getBillNumber(billData);
        task.set("billid", billID);
        // billlongid is filled only for numeric ids, for example "1001" gives 1001. An id
        // containing letters leaves it unset.
        if (StringUtils.isNumeric(billID)) {
            task.set("billlongid", Long.parseLong(billID));
        }
        task.set("billnumber", billNumber);
        task.set("billtype", billType);
        task.set("tasktypeid", taskType);
        task.set("sscid", billType.get("ssccenter"));
        // The subject is the bill type name and the bill number joined by a hyphen, for example
        // "Expense-BX001".
        task.set("subject", billType.getString("name") + "-" + billNumber);
        task.set("source", String.valueOf(source));
        task.set("assignid", assignID);
        task.set("extenderp", extenderp);
        task.set("oprt", executeOprt);
        task.set("reverseoprt", reverseOprt);
        task.set("applier", applier);
        // A new task starts in the to-be-dispatched state and pool, with bill status A.
        task.set("state", TaskStateEnum.TO_BE_DIS.getValue());
        task.set("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        task.set("billstatus", "A");
        Date now = new Date();
        task.set("createtime", now);
        task.set("taskcreatetime", now);
    }

    /**
     * 申请人取单据的创建人
     */
    protected void doSetApplier() {
        // Accepts creator either as a loaded reference object or as a raw id. With no bill or no
        // creator, applier keeps its current value, which defaults to 0.
        Object creator = billData == null ? null : billData.get("creator");
        if (creator instanceof DynamicObject) {
            applier = ((DynamicObject) creator).getLong("id");
        } else if (creator != null) {
            applier = billData.getLong("creator");
        }
    }

    protected String getBillNumber(DynamicObject billData) {
        // Requires billData to be loaded; packTask calls this before it sets any other field.
        return billData.getString("billno");
    }

    protected void afterCreateTask() {
        log.info("AbstractCreateTask.afterCreateTask: taskId = " + task.getLong("id") + ", billID = " + billID);
    }
}
