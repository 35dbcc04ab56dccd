/*
 * Dialog plugin that circulates a workflow task to chosen users with a localized message. The user
 * selector is opened with external user type "all" and with person filters from
 * ApprovalPluginUtil, and the message gets a default text. On OK, the selected user ids and the
 * message are collected and validated, then TaskService.taskCirculation is called with the task id
 * from the dialog's custom params and the current user as sender. On success the dialog returns
 * the user count to its parent, writes an operation log and closes. On failure it shows the
 * service's message, or the stack trace if an exception is thrown.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.ssc.task.common.LogBuildUtil;

public class TaskCirculationPlugin extends AbstractWorkflowPlugin {

    private static final String CIRCULATIONPERSON = "circulationperson";
    private static final String TASKCIRCULATION_MSG = "taskcirculation_msg";
    private static final String TASKID = "taskid";
    public static final String BTNOK = "btnok";


    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTNOK);
        BasedataEdit bosUserF7 = this.getControl(CIRCULATIONPERSON);

        // Runs each time the user selector opens, so every lookup includes external users.
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent ->{
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            parameter.setCustomParam("externalUserType","all");
        });


        // Filters are computed once at registration; a null or empty list leaves the selector
        // unfiltered.
        List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(getView(), null);
        if (null != qFilters && !qFilters.isEmpty()) {
            bosUserF7.setQFilters(qFilters);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue(TASKCIRCULATION_MSG, ResManager.loadKDString("请参阅。", "TaskCirculationPlugin_0",
                "ssc-task-formplugin"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTNOK:
                // 传阅
                showSubmitBtn();
                break;
            default:
                break;
        }
    }

    /** 发送并创建传阅 */
    private void showSubmitBtn() {
        // 获取用户
        DynamicObjectCollection userCollection =
                (DynamicObjectCollection) getModel().getValue(CIRCULATIONPERSON);
        // A set, so a user picked twice is sent once and counted once.
        Set<Long> selectUserList =
                new HashSet<Long>(userCollection.size());
        for (DynamicObject dynamicObject : userCollection) {
            // Multi-select basedata rows hold the chosen user under "fbasedataid".
            DynamicObject userObject = dynamicObject.getDynamicObject("fbasedataid");
            Long UserId = (Long) userObject.getPkValue();
            selectUserList.add(UserId);
        }
        ILocaleString circulationMsg = (ILocaleString) getModel().getValue(TASKCIRCULATION_MSG);
        // Copies each language entry into a new LocaleString, which is the form passed to the
        // service.
        LocaleString circulationOption = new LocaleString();
        for (Map.Entry<String, String> entry : circulationMsg.entrySet()) {
            circulationOption.put(entry.getKey(), entry.getValue());
        }

        // Validation runs on the original message; nothing is sent when it fails.
        boolean isValidateSuccess = showValidateSubmitResult(selectUserList, circulationMsg);
        if (isValidateSuccess) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long taskId = (Long) customParams.get(TASKID);
            // The sender is the logged-in user from the request context.
            Long senderUserId = Long.valueOf(RequestContext.get().getUserId());
            WorkflowService wfService =
                    (WorkflowService) ServiceFactory.getService(WorkflowService.class);
            TaskService taskService = wfService.getTaskService();
            try {
                // The result map is read for "issuccess" and "message"; a missing "issuccess"
                // would fail on unboxing.
                Map result = taskService.taskCirculation(taskId,
                        new ArrayList<>(selectUserList), circulationOption, senderUserId);
                Boolean isSuccess = (Boolean) result.get("issuccess");
                if (!isSuccess) {
                    this.getView()
                            .showTipNotification(result.get("message").toString());
                } else {
                    // The parent receives the number of distinct users, for example 2 after
                    // picking the same user twice plus one more.
                    this.getView().returnDataToParent(selectUserList.size());
                    addOperationLog();
                    this.getView().close();
                }
            } catch (Exception e) {
                // Any exception in the try block is caught here, including one from logging or
                // closing after a successful call.
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                        ResManager.loadKDString("发送云之家消息失败。", "TaskCirculationPlugin_3", "ssc-task-formplugin"));
            }
        }

    }

    /**
     * 验证数据
     * 
     * @param userIds 选择人员
     * @param circulationMsg 传阅意见
     * @return 验证是否通过
     */
    public boolean showValidateSubmitResult(Set<Long> userIds, ILocaleString circulationMsg) {
        // Users are checked before the message, so at most one tip is shown per click.
        if (userIds == null || userIds.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择人员。", "TaskCirculationPlugin_1", "ssc-task-formplugin"));
            return false;
        }
        // 传阅意见为必录
        if (WfUtils.isEmpty(circulationMsg)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入“传阅意见”。", "TaskCirculationPlugin_2", "ssc-task-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 记录操作日志
     */
    private void addOperationLog() {
        MultiLangEnumBridge opName =
                new MultiLangEnumBridge("传阅", "TaskCirculationPlugin_10", "ssc-task-formplugin");
        MultiLangEnumBridge opDes =
                new MultiLangEnumBridge("传阅操作。", "TaskCirculationPlugin_9", "ssc-task-formplugin");
        // The log is tied to the "task_taskcirculation" entity and the "taskCirculation"
        // operation, with localized name and description.
        OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(this.getView(), null,
            "task_taskcirculation",
                "taskCirculation", opName, opDes);
        LogServiceHelper.addLog(opLogAppInfo);
    }
}
