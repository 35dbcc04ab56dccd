/*
 * Handles clicks on the batch quality check task in the schedule UI. When the task has ended, it
 * clears the task and shows the counts and summary written by QualityCheckSchemeBatchTask. While
 * the task runs, it opens a modal progress form on the parent view, unless that view is gone or a
 * progress form is already open.
 */
package kd.ssc.task.business.task;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * description: 质检方案批量执行：进度条界面监听处理结果信息
 * 质检方案批量执行完或执行出现问题后，需要显示信息，
 */
public class QualityCheckSchemeBatchTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        // 获取任务信息
        TaskInfo taskInfo = queryTask();
        // 获取进度条页面视图
        this.getMainView();
        // 获取父页面视图
        IFormView parentView = this.getParentView();
        //判断任务是否结束
        if (taskInfo.isTaskEnd()) {
            // An ended task is cleared, and results are shown only when it left non-empty data.
            e.setClearTask(true);
            String data = taskInfo.getData();
            if (StringUtils.isNotEmpty(data)) {
                //解析任务信息
                JSONObject dataObj = SerializationUtils.fromJsonString(data, JSONObject.class);
                //方案执行成功和失败数量
                int successCount = dataObj.getIntValue("successCount");
                // Counts come from the successCount and failureCount keys; getIntValue reads a
                // missing key as 0.
                int failureCount = dataObj.getIntValue("failureCount");
                String message = String.format(ResManager.loadKDString("质检方案批量执行完成，成功%1$s条，失败%2$s条。","QualityCheckSchemeBatchTaskClick_0", "ssc-task-business"), successCount, failureCount);
                StringBuilder showMessage = new StringBuilder();
                showMessage.append(message);
                showMessage.append("\r\n");
                // A heading line with both counts comes first, followed by the detailed per-scheme
                // text from showMessage.
                showMessage.append(dataObj.getString("showMessage"));
                this.getMainView().showMessage(showMessage.toString());
            }
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("任务页面已关闭，无法打开进度界面。","QualityCheckSchemeBatchTaskClick_1", "ssc-task-business"));
        } else {
            showProgressForm(parentView);
        }
    }

    /**
     * 显示处理进度条
     */
    private void showProgressForm(IFormView view) {
        // Returns early when a progress form already exists, so repeated clicks do not stack
        // forms.
        if (isExistProgressForm())
            return;
        // 指定进度条滚动加载页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置进度条保留任务名称
        if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        // 设置服务自定义业务对象
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        // The progress form receives the app id, the serialized job form info and the task id as
        // custom parameters, and it reuses the job's close callback.
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        // 打开进度条页面
        view.showForm(showParameter);
        // 将打开页面的指令发送到客户端
        this.getMainView().sendFormAction(view);
        // The opened form's page id is stored on this handler.
        this.setProgressPageId(showParameter.getPageId());
    }
}
