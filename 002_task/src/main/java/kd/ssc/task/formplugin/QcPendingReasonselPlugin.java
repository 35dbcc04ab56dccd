/*
 * Dialog plugin that pauses quality-check tasks with chosen pending reasons and returns a summary
 * to the form that opened it. The caller must pass the task ids in the custom parameter taskIds;
 * both the OK click and the reason picker throw a business exception when it is missing. On OK,
 * each loaded task that passes the pause check moves to its matching paused state and gets a new
 * pending record built from the chosen reasons and the typed opinion; each other task adds one
 * line to an error message. Records and tasks are saved together in a new transaction, and counts,
 * a digest and the error text go back to the parent before the dialog closes.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.quality.QcPendingRecordOperationEnum;
import kd.ssc.task.business.task.TaskQcPendingRecordHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;

/**
 * <p>
 * 质检暂挂 - 暂挂原因</p>
 */
public class QcPendingReasonselPlugin
        extends AbstractFormPlugin
        implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(QcPendingReasonselPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener on pendingopinions, so beforeF7Select can limit
        // which reasons may be picked.
        this.addClickListeners(new String[]{"btnok"});
        BasedataEdit pendingopinions = (BasedataEdit) this.getControl("pendingopinions");
        pendingopinions.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The ids are read before the button key is checked, so any click that reaches this method
        // throws when they are missing.
        List<Long> taskIds = (List<Long>) showParameter.getCustomParam("taskIds");
        if (taskIds == null) {
            throw new KDBizException(ResManager.loadKDString("缺少任务ID入参，请联系管理员。",
                    "QcPendingReasonselPlugin_0", "ssc-task-formplugin"));
        }

        if ("btnok".equalsIgnoreCase(key)) {
            // The map is handed to the parent form through returnDataToParent.
            Map<String, Object> returnData = new HashMap<>(15);
            DynamicObjectCollection pendingopinions = (DynamicObjectCollection) getModel()
                    .getValue("pendingopinions");
            // An empty reason selection shows a tip and keeps the dialog open.
            if (CollectionUtils.isEmpty(pendingopinions)) {
                getView().showTipNotification(ResManager.loadKDString("请选择质检暂挂原因。",
                        "QualityApprovalPendingListPlugin_0", "ssc-task-formplugin"));
                return;
            }
            // The total counts the ids passed in, not the tasks loaded, so an id with no matching
            // task adds to the failure count but writes no error line.
            Integer totalTaskCount = taskIds.size();
            Integer totalSuccessCount = 0;
            StringBuilder errorMsg = new StringBuilder();
            QFilter idFilter = new QFilter("id", "in", taskIds);
            // Only id, billnumber, state and pendingopinion are loaded; the state is changed on
            // these same objects, which are then saved.
            DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task",
                    "id,billnumber,state,pendingopinion", new QFilter[]{idFilter});
            if (taskDos != null && taskDos.length > 0) {
                List<DynamicObject> taskDyos_ = new ArrayList<>(taskDos.length);
                List<DynamicObject> pendingRecordDyos_ = new ArrayList<>(taskDos.length);
                long currUserId = RequestContext.get().getCurrUserId();
                for (DynamicObject task : taskDos) {
                    long taskId = task.getLong("id");
                    String state = task.getString("state");
                    String billNumber = task.getString("billnumber");
                    // A task that fails the pause check is skipped, and one line naming its bill
                    // number is added to errorMsg.
                    if (!QualityApprovalPendingHelper.isPause(state)) {
                        String result = String.format(ResManager.loadKDString(
                                "%s：请选择待质检、待整改或待复核的质检任务。",
                                "QualityApprovalPendingListPlugin_1",
                                "ssc-task-formplugin"), billNumber);
                        errorMsg.append(result).append("\n");
                        continue;
                    }

                    // If the state matches none of the three branches, the operation stays
                    // PAUSE_CHECKING and the state is left unchanged.
                    QcPendingRecordOperationEnum operation = QcPendingRecordOperationEnum.PAUSE_CHECKING;
                    if (TaskStateEnum.CHECKING.getValue().equals(state)) {
                        operation = QcPendingRecordOperationEnum.PAUSE_CHECKING;
                        task.set("state", TaskStateEnum.PAUSE_CHECKING.getValue());
                    } else if (TaskStateEnum.RECTIFYING.getValue().equals(state)) {
                        operation = QcPendingRecordOperationEnum.PAUSE_RECTIFYING;
                        task.set("state", TaskStateEnum.PAUSE_RECTIFYING.getValue());
                    } else if (TaskStateEnum.REVIEW.getValue().equals(state)) {
                        operation = QcPendingRecordOperationEnum.PAUSE_REVIEW;
                        task.set("state", TaskStateEnum.PAUSE_REVIEW.getValue());
                    }

                    // Reason ids come from each row's fbasedataid, and together with the opinion
                    // text they are the same for every task in the loop.
                    List<Long> pendingIdList = pendingopinions.stream()
                            .map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toList());
                    String pendingopinion = (String) getModel().getValue("pendingopinion");
                    DynamicObject pendingRecordDyo = TaskQcPendingRecordHelper
                            .buildPendingRecordDyo(taskId, currUserId, operation,
                                    pendingIdList, pendingopinion);
                    pendingRecordDyos_.add(pendingRecordDyo);
                    taskDyos_.add(task);
                }
                // When no task qualifies, nothing is saved and the success count stays 0.
                if (taskDyos_.size() > 0) {
                    // A new transaction saves the pending records first and the tasks second; on
                    // any failure it is marked for rollback and the error is rethrown, so neither
                    // set is kept.
                    try(TXHandle h = TX.requiresNew(QcPendingReasonselPlugin.class + ".click()")){
                        try {
                            SaveServiceHelper.save(pendingRecordDyos_.toArray(
                                    new DynamicObject[pendingRecordDyos_.size()]));
                            Object[] saveResult = SaveServiceHelper.save(taskDyos_
                                    .toArray(new DynamicObject[taskDyos_.size()]));
                            // The success count is the length of the save result; for example, 5
                            // ids with 3 tasks saved gives a digest of 5 total, 3 paused and 2
                            // failed.
                            totalSuccessCount = saveResult != null ? saveResult.length : 0;
                        } catch (Exception e) {
                            h.markRollback();
                            log.error("an error occurred: save 'taskDyos_' and 'pendingRecordDyos_'.", e);
                            throw e;
                        }
                    }
                }
            }

            returnData.put("totalTaskCount", totalTaskCount);
            returnData.put("totalSuccessCount", totalSuccessCount);
            returnData.put("digest", createTipDigest(totalTaskCount, totalSuccessCount));
            returnData.put("errorMsg", errorMsg.toString());
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    /**
     * 提示摘要。
     * @param totalTaskCount 总任务数。
     * @param totalSuccessCount 暂挂成功数。
     *
     * @return String
     */
    public String createTipDigest(Integer totalTaskCount, Integer totalSuccessCount) {
        // Fills the template with total, successes and their difference; for example, (4, 1)
        // reports 4 tasks, 1 paused and 3 failed. Both arguments are unboxed for the subtraction,
        // so neither may be null.
        String digest = ResManager.loadKDString("共%1$s条任务，暂挂成功%2$s条，失败%3$s条。",
                "QualityApprovalPendingListPlugin_2", "ssc-task-formplugin");
        digest = String.format(digest, totalTaskCount, totalSuccessCount,
                totalTaskCount - totalSuccessCount);
        return digest;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        List<Long> taskIds = (List<Long>) showParameter.getCustomParam("taskIds");
        if (taskIds == null) {
            throw new KDBizException(ResManager.loadKDString("缺少任务ID入参，请联系管理员。",
                    "QcPendingReasonselPlugin_0", "ssc-task-formplugin"));
        }
        // Only the first id listed under the key sscid is used to scope the picker.
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);

        QFilter baseDataFilter = BaseDataServiceHelper
                .getBaseDataFilter("task_qcpendingreason", billInfo.get("sscid").get(0));
        // Adding the filter to the custom filters limits the picker to task_qcpendingreason data
        // allowed for that id.
        beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
    }
}
