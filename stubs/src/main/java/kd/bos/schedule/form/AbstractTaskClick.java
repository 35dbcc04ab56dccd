// Stand-in for the host platform's class: the handler of clicks on a background job's progress; reads the job and its task as the host gives them.
package kd.bos.schedule.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import standin.Host;
import standin.Store;

/**
 * The host hands the handler its job, task and pages; here they come from the scenario's params: "taskId" (a row of
 * sch_task in the data: id, status, data), "caption", "appId", "callbackId", and "parentPageId" (the page that started
 * the job; without it that page is closed).
 */
public abstract class AbstractTaskClick {
    private IFormView mainView;
    private IFormView parentView;
    private JobFormInfo jobFormInfo;
    private String progressPageId;

    public void click(ClickEventArgs e) {
    }

    private static JSONObject params() {
        JSONObject params = Host.scenario().getJSONObject("params");
        return params == null ? new JSONObject() : params;
    }

    public String getTaskId() {
        return params().getString("taskId");
    }

    public TaskInfo queryTask() {
        DynamicObject row = Store.byId("sch_task", getTaskId());
        TaskInfo info = new TaskInfo();
        info.setId(getTaskId());
        if (row != null) {
            info.setStatus(row.getString("status"));
            info.setData(row.getString("data"));
            info.setProgress(row.getInt("progress"));
        }
        return info;
    }

    public IFormView getMainView() {
        if (mainView == null) {
            FormView view = new FormView();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("sch_taskprogress");
            view.setFormShowParameter(parameter);
            mainView = view;
        }
        return mainView;
    }

    public IFormView getParentView() {
        String pageId = params().getString("parentPageId");
        if (parentView == null && pageId != null) {
            FormView view = new FormView();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setPageId(pageId);
            view.setFormShowParameter(parameter);
            parentView = view;
        }
        return parentView;
    }

    public JobFormInfo getJobFormInfo() {
        if (jobFormInfo == null) {
            jobFormInfo = new JobFormInfo();
            jobFormInfo.setCaption(params().getString("caption"));
            jobFormInfo.getJobInfo().setAppId(params().getString("appId"));
            if (params().getString("callbackId") != null) {
                jobFormInfo.setCloseCallBack(new CloseCallBack((String) null, params().getString("callbackId")));
            }
        }
        return jobFormInfo;
    }

    /** Whether this handler's progress page is open already. */
    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
