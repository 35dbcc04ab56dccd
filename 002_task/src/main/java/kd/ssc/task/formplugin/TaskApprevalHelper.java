/*
 * Finds the next task a shared-service-center user should approve and opens the approval page for
 * it, and opens approval or quality-check pages for a chosen task id. getNextTask asks
 * getNextTaskDetail for the next task. That method queries the user's pool of auditable tasks
 * (to-be-audit or re-upload-image, same center, same person, not in a quality sample library),
 * ordered by priority and then receive time. It falls back to getAllTasks, which can claim a new
 * task through TaskAskFormPlugin when the pool is empty. showFormToApprove and
 * showFormToQualityCheck share getTaskDynObj, validateTaskData and setCommonParams to load a task,
 * reject incomplete data and fill the page parameters, while getTasks and
 * getPersonsExistedInWorkflow drop tasks whose workflow the person has already handled.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.bill.TaskBillChildUtil;
import kd.ssc.task.business.helper.WorkFlowInfoHelper;
import kd.ssc.task.formplugin.pojo.GetNextTaskResult;
import kd.ssc.task.formplugin.pojo.GetNextTaskResultEnum;
import kd.ssc.task.helper.TaskQueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 审批单据助手
 */
@SdkDeprecated
public class TaskApprevalHelper {


    /**
     * @param curtask  当前任务对象
     * @param view     作用范围，例如当前表单（this.getView()）或列表（listview）
     * @param poolType 所在列表，个人任务列表或者其他任务列表
     * @param poolTask 在个人任务-mytask
     */
    @SdkDeprecated
    public static void getNextTask(DynamicObject curtask, IFormView view, String poolType, String poolTask) {
        // Passes a null source page id, so refreshSourcePage does nothing after the approval page
        // is shown.
        getNextTask(curtask, view, poolType, poolTask, null);
    }


    /**
     * Asks getNextTaskDetail for the next task and, when one comes back, opens the approval form
     * for it inside the current view, passing the task's fields as custom parameters. On a failed
     * lookup the message is shown as a tip and no form opens. A non-empty sourcePageId names a
     * list page that is refreshed, with its selection cleared, once the form is shown.
     */
    public static void getNextTask(DynamicObject curtask, IFormView view, String poolType, String poolTask, String sourcePageId) {
        String msg;
        String parentPageId = "";
        // An open bos_list parent supplies the parent page id first; otherwise the parentPageId
        // custom parameter is used, and the id stays empty when neither exists. The value is
        // handed to the new form further down.
        if (view.getParentView() != null
                && view.getParentView().getFormShowParameter().getFormId().equals("bos_list")
                && view.getParentView().getPageId() != null) {
            // 父界面为列表时取列表页面Id
            parentPageId = view.getParentView().getPageId();
        } else if (view.getFormShowParameter().getCustomParam("parentPageId") != null) {
            // 否则取自定义参数中的父页面Id
            parentPageId = (String) view.getFormShowParameter().getCustomParam("parentPageId");
        }
        msg = "";
        int code = 0;
        GetNextTaskResult res = getNextTaskDetail(curtask, view);
        DynamicObject restask;
        // A failed result carries the message built by getNextTaskDetail or getAllTasks, for
        // example LATEST_TASK_CAN_NOT_SKIP when the only pool task is the current one.
        if (res.isSuccess()) {
            restask = res.getResTask();// 返回有效的任务
        } else {
            msg = res.getMsg();// 返回无效的任务以及提示信息
            // restask is cleared on failure even though the result object may still hold a task
            // (getAllTasks returns the current task alongside LATEST_TASK_CAN_NOT_SKIP), so
            // nothing below opens.
            restask = null;
            view.showTipNotification(msg);
            // 无待分配任务时提示并关闭界面
            if (code == GetNextTaskResultEnum.NO_WAITDIS_TASK.getCode()) {
                view.showConfirm(msg, MessageBoxOptions.OK);
                view.close();
            }
            // 无待审核任务时提示并关闭界面
            if (code == GetNextTaskResultEnum.NO_AUDIT_TASK.getCode()) {
                view.showConfirm(msg, MessageBoxOptions.OK);
                view.close();
            }
        }
        if (restask != null) {
            // Both an empty value and "0" mean the task is outside any quality sample library. Any
            // other id ends the method before a form parameter is built.
            String sampraryLibId = restask.getString("qualitysamplelibrary.id");
            // 质检样本库中的任务不打开审批界面
            if (StringUtils.isNotEmpty(sampraryLibId) && !"0".equals(sampraryLibId)) {
                return;
            }
            Map<String, Object> map = new HashMap<>();
            String pkId = restask.get("id").toString();
            // Either task_approve or task_approve_backup, depending on the global
            // taskApproveBackUp parameter.
            String approveFormId = getApproveFormId();
            map.put("formId", approveFormId);
            map.put("pkId", pkId);
            // The formId and pkId entries make the created parameter open the approval form on
            // this task's record.
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(map);
            // 单据id
            formShowParameter.setCustomParam("billid", restask.get("billid"));
            // NumberUtils.toLong gives 0 for an empty or non-numeric id, which matches no bill
            // type configuration and leads to the not-found tip below.
            long billtypeid = NumberUtils.toLong(restask.getString("billtype.id"));
            // 查询单据类型绑定的业务单据和表单
            DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
            // With no bound document or operation configured for the bill type, a tip is shown and
            // the method returns without opening anything.
            if (collection == null || collection.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("业务单据不存在或配置的操作不存在。", "MytaskListPlugin_29", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // 单据编码
            for (int j = 0; j < collection.size(); j++) {
                // Each row overwrites the same three parameters, so with several rows the last
                // row's values are the ones sent. billnumber and billtype both carry the bound
                // document number.
                String billType = (String) collection.get(j).get("bindbill.number");
                // 绑定的表单
                String bindform = (String) collection.get(j).get("bindform.number");
                formShowParameter.setCustomParam("billnumber", billType);
                formShowParameter.setCustomParam("bindform", bindform);
                // 业务单据类型
                formShowParameter.setCustomParam("billtype", billType);
            }

            // The caller's close callback is carried over to the new form, so closing the approval
            // page still reaches the handler that the current page was opened with.
            CloseCallBack closeCallBack = view.getFormShowParameter().getCloseCallBack();
            // 共享中心
            formShowParameter.setCustomParam("sscid", restask.get("sscid"));
            // 来源单据编号
            formShowParameter.setCustomParam("sourcebillnumber", restask.getString("billnumber"));
            formShowParameter.setCustomParam("taskid", restask.get("id"));
            formShowParameter.setCustomParam("sourcetaskid", restask.get("sourcetaskid"));
            formShowParameter.setCustomParam("bizdata", restask.get("bizdata"));
            formShowParameter.setCustomParam("billtypeid", restask.get("billtype"));
            formShowParameter.setCustomParam("operationnumber", restask.getString("oprt"));
            formShowParameter.setCustomParam("tasktypeid", restask.get("tasktypeid"));
            formShowParameter.setCustomParam("bizdata", restask.get("bizdata"));
            // This numeric id replaces the billtypeid value set earlier from
            // restask.get("billtype"), because the later setCustomParam call wins.
            formShowParameter.setCustomParam("billtypeid", billtypeid);
            formShowParameter.setCustomParam("isembed", restask.getBoolean("billtype.isembed"));
            formShowParameter.setCustomParam("state", restask.getString("state"));
            formShowParameter.setCustomParam("pooltype", poolType);
            // 个人任务-mytask
            formShowParameter.setCustomParam("pooltype-mytask", poolTask);
            // 影像单号
            formShowParameter.setCustomParam("imageNumber", restask.getString("imagenumber"));
            formShowParameter.setCustomParam("decisionitem", restask.getString("decisionitem"));
            formShowParameter.setCustomParam("unpassreasondesc", restask.getString("unpassreasondesc"));
            formShowParameter.setCustomParam("unpassreasondata", restask.getString("unpassreasondata"));
            formShowParameter.setCustomParam("approveop", restask.getString("approveop"));
            formShowParameter.setCustomParam("pendingopinion", restask.getString("pendingopinion"));
            formShowParameter.setCustomParam("rescanopinion", restask.getString("rescanopinion"));
            formShowParameter.setCustomParam("apprevalmessage", restask.getString("apprevalmessage"));
            // 传递来源页面参数
            formShowParameter.setCustomParam("sourcePageId", sourcePageId);
            // 在当前界面打开审单页面
            formShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            // With ShowType.InCurrentForm the approval page takes over the current view, and the
            // parent page id keeps it attached to the same parent list or page.
            formShowParameter.setParentPageId(parentPageId);// 设置父页面Id
            formShowParameter.setCloseCallBack(closeCallBack);
            view.showForm(formShowParameter);
            // Runs after showForm has been requested, and does nothing when sourcePageId is null
            // or empty.
            refreshSourcePage(view, sourcePageId);
        }
    }

    /**
     * 刷新来源页面
     *
     * @param view         当前页面
     * @param sourcePageId 来源页面Id
     */
    private static void refreshSourcePage(IFormView view, String sourcePageId) {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(sourcePageId)) {
            // The page found under sourcePageId is cast to a list view that has a billlistap
            // BillList control, so it must be such a list page.
            IListView sourceView = (IListView) view.getView(sourcePageId);
            sourceView.refresh();
            BillList list = (BillList) sourceView.getControl("billlistap");
            // After the refresh the grid selection is cleared, so previously selected rows are no
            // longer marked.
            list.clearSelection();
        }
    }

    /**
     * Picks the task to open after the given one from the person's auditable pool, choosing among
     * the one-row, two-row and three-or-more-row cases. Example with three or more rows: the pool
     * holds ids 7 and 5 received at 10:00 and id 9 at 10:05, and the current task 5 is auditable.
     * The rows received with it, sorted by id, are [5, 7], so 7 follows 5. If the current task is
     * 7 instead, it is the last of that group and tasks.get(2), id 9, is chosen.
     */
    public static GetNextTaskResult getNextTaskDetail(DynamicObject task, IFormView view) {
        // Includes qualitysamplelibrary.id, which getNextTask checks, and tasklevelid.priority,
        // which the ordering uses.
        String selectfields = "id,sscid,oprt,billtype,billid,tasktypeid,sourcetaskid,bizdata_tag,state,"
                + "personid,reformperson,qualitystate,billnumber,innermsg,apprevalmessage,qualitysamplelibrary.id,"
                + "billtype.isembed,bizdata,pooltype,receivetime,imagenumber,decisionitem,unpassreasondesc,"
                + "unpassreasondata,approveop,pendingopinion,rescanopinion,tasklevelid.priority";
        DynamicObject restask;
        // Only tasks whose quality sample library reference is 0, i.e. tasks not in any sample
        // library, enter the pool.
        QFilter typeFilter = new QFilter("qualitysamplelibrary", "=", 0);
        long personid = task.getLong("personid.id");
        QFilter personFilter = new QFilter("personid", "=", personid);
        String sscid = task.get("sscid.id") + "";
        List<String> stateList = new ArrayList<>(2);
        stateList.add(TaskStateEnum.TO_BE_AUDIT.getValue());
        stateList.add(TaskStateEnum.REUPLOAD_IMAGE.getValue());
        QFilter statusFilter = new QFilter("state", "in", stateList);
        QFilter sscFilter = new QFilter("sscid", "=", Long.parseLong(sscid));
        ORM orm = ORM.create();
        // The sort is priority first and then earliest receive time, so tasks.get(0) is the most
        // urgent, oldest pool task.
        String orderby = "tasklevelid.priority, receivetime asc";
        // theTask is looked up by id alone in task_task, so it finds the current task whatever its
        // state or owner. It is empty only when that id is not in task_task.
        QFilter idFilter = new QFilter("id", "=", task.getLong("id"));
        QFilter[] tFilters = {idFilter};
        QFilter[] qFilters = {statusFilter, sscFilter, personFilter, typeFilter};
        // sFilters has the same conditions as qFilters and is what getAllTasks re-runs when this
        // method falls back to it.
        QFilter[] sFilters = {statusFilter, sscFilter, personFilter, typeFilter};
        // 基本过滤条件
        DynamicObjectCollection tasks = orm.query("task_task", selectfields, qFilters, orderby);
        String msg = "";
        boolean success = true;
        // 通过Id取当前任务
        DynamicObjectCollection theTask = orm.query("task_task", selectfields, tFilters);
        // Placeholder only; every branch below assigns restask.
        restask = new DynamicObject();
        if (tasks != null && tasks.size() > 0) {
            // 任务池有任务时
            restask = tasks.get(0);
            long id = task.getLong("id");
            Date curtime = task.getDate("receivetime");
            List<DynamicObject> sametimeTasks = new ArrayList<>();
            List<DynamicObject> sametimeTasks2 = new ArrayList<>();
            boolean state = false;
            // state0 is the state held by the caller's task object, not a value re-read from the
            // database.
            String state0 = task.get("state").toString();
            // With one pool row and an auditable current task, getAllTasks returns that row when
            // it is a different task. If the row is the current task itself, it fails with
            // LATEST_TASK_CAN_NOT_SKIP. A non-auditable current task simply gets the single row.
            if (tasks.size() == 1) {
                // 任务池只有一张工单
                if (org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.TO_BE_AUDIT.getValue()) || org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                    GetNextTaskResult result = getAllTasks(orm, selectfields, sFilters, sscid, id, view);
                    restask = result.getResTask();
                    msg = result.getMsg();
                    success = result.isSuccess();
                } else {
                    restask = tasks.get(0);
                }
            } else if (tasks.size() != 2) {
                DynamicObject task2;
                // When the current task is auditable and still exists in task_task it is taken to
                // be in the pool, so the anchor task2 is the second row; otherwise it is the first
                // row.
                if ((org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.TO_BE_AUDIT.getValue()) || org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.REUPLOAD_IMAGE.getValue())) && theTask != null && theTask.size() != 0) {
                    // 取任务池的第二条
                    task2 = tasks.get(1);
                } else {
                    // 取任务池的第一条
                    task2 = tasks.get(0);
                }
                // sametimeTasks holds only the leading run of rows whose receive time equals the
                // current task's, stopping at the first mismatch. Because priority sorts first,
                // matching rows further down are not collected.
                for (int i = 0; i < tasks.size(); i++) {
                    DynamicObject task1 = tasks.get(i);
                    if (task1.getDate("receivetime").compareTo(curtime) != 0) {
                        break;
                    }
                    sametimeTasks.add(task1);
                }
                // sametimeTasks2 holds every row with task2's receive time, not only a leading
                // run.
                for (int i = 0; i < tasks.size(); i++) {
                    DynamicObject task1 = tasks.get(i);
                    if (task1.getDate("receivetime").compareTo(task2.getDate("receivetime")) == 0) {
                        sametimeTasks2.add(task1);
                    }
                }
                // 按id升序排序，id小的先处理
                sametimeTasks.sort((s1, s2) -> Long.compare(s1.getLong("id"), s2.getLong("id")));
                sametimeTasks2.sort((s1, s2) -> Long.compare(s1.getLong("id"), s2.getLong("id")));
                // When the current task is not an auditable, existing one and no leading row
                // shares its receive time, the first pool row is kept.
                if (!((org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.TO_BE_AUDIT.getValue()) || org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.REUPLOAD_IMAGE.getValue())) && theTask != null && theTask.size() != 0) && sametimeTasks.size() < 1) {
                    restask = tasks.get(0);
                }
                // 与当前任务同一时间接收的工单
                if (task2.getDate("receivetime").compareTo(curtime) == 0) {
                    // 按id排序，取当前工单之后的下一张
                    for (DynamicObject sametimeTask : sametimeTasks) {
                        // 取当前工单之后的下一张同时接收的工单
                        if (state) {
                            state = false;
                            restask = sametimeTask;
                            break;
                        }
                        // 标记当前工单
                        if (sametimeTask.getLong("id") == id) {
                            // Marks the current task so that the next iteration takes the row
                            // after it. For example, with sorted ids [5, 7] and current id 5, the
                            // loop returns 7.
                            state = true;
                        }
                    }
                    // state is still true only when the current task was found as the last
                    // same-time row. If it was never found, restask keeps its earlier value.
                    if (state) {
                        // Index sametimeTasks.size() is the first row after the leading same-time
                        // run, because sametimeTasks holds exactly those leading rows.
                        if (tasks.size() > sametimeTasks.size()) {
                            // 当前工单是同时接收的最后一张，取之后的任务
                            restask = tasks.get(sametimeTasks.size());
                        } else {
                            // Every pool row shares the current task's receive time and the
                            // current task is last by id, so getAllTasks makes the choice.
                            GetNextTaskResult result = getAllTasks(orm, selectfields, sFilters, sscid, id, view);
                            restask = result.getResTask();
                            msg = result.getMsg();
                            success = result.isSuccess();
                        }
                    }
                } else {
                    // 取与task2同时接收的id最小的工单
                    restask = sametimeTasks2.get(0);
                }
            } else {
                boolean flag = true;
                int num = 0;
                DynamicObject task1;
                DynamicObject task2;
                // Two-row case. Example with rows [4, 6]: current 4 gives 6, current 9 gives 4,
                // and current 6 (the second row) goes to getAllTasks, which re-queries and returns
                // 4.
                if ((org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.TO_BE_AUDIT.getValue()) || org.apache.commons.lang3.StringUtils.equals(state0, TaskStateEnum.REUPLOAD_IMAGE.getValue())) && theTask != null && theTask.size() != 0) {
                    // 取第一张不是当前任务的工单
                    if (id != tasks.get(1).getLong("id")) {
                        for (DynamicObject dynamicObject : tasks) {
                            if (dynamicObject.getLong("id") != id) {
                                restask = dynamicObject;
                                break;
                            }
                        }
                    } else {
                        GetNextTaskResult result = getAllTasks(orm, selectfields, sFilters, sscid, id, view);
                        restask = result.getResTask();
                        msg = result.getMsg();
                        success = result.isSuccess();
                    }
                } else {
                    task1 = tasks.get(0);
                    task2 = tasks.get(1);
                    restask = task1;
                    // 接收时间相同时取id较小的工单
                    if (task1.getDate("receivetime").getTime() == task2.getDate("receivetime").getTime() && task1.getLong("id") > task2.getLong("id")) {
                        restask = task2;
                    }
                    // 取第一张不是当前任务的工单
                    if (id != tasks.get(1).getLong("id")) {
                        for (DynamicObject dynamicObject : tasks) {
                            if (dynamicObject.getLong("id") != id) {
                                restask = dynamicObject;
                                break;
                            }
                        }
                    } else {
                        GetNextTaskResult result = getAllTasks(orm, selectfields, sFilters, sscid, id, view);
                        restask = result.getResTask();
                        msg = result.getMsg();
                        success = result.isSuccess();
                    }
                }
            }
        } else {
            // 任务池无任务
            Long curId = task.getLong("id");
            // The pool is empty, so getAllTasks re-runs the same filters and reaches its empty
            // branch. On the approval page that branch fails with NO_AUDIT_TASK; elsewhere it
            // tries to claim a task.
            GetNextTaskResult result = getAllTasks(orm, selectfields, sFilters, sscid, curId, view);
            restask = result.getResTask();
            msg = result.getMsg();
            success = result.isSuccess();
        }
        GetNextTaskResult getNextTaskResult = new GetNextTaskResult();
        getNextTaskResult.setMsg(msg);
        getNextTaskResult.setResTask(restask);
        getNextTaskResult.setSuccess(success);
        return getNextTaskResult;
    }

    /**
     * Re-queries the pool and returns the first task that is not curId, or tries to claim a new
     * task when the pool is empty. Each failure sets success false together with a
     * GetNextTaskResultEnum code and message.
     */
    public static GetNextTaskResult getAllTasks(ORM orm, String selectfields, QFilter[] sQFilter, String sscId, Long curId, IFormView view) {
        String orderby = "tasklevelid.priority, receivetime asc";
        int code = 0;
        String msg = "";
        boolean success = true;
        GetNextTaskResult result = new GetNextTaskResult();
        DynamicObjectCollection alltasks = orm.query("task_task", selectfields, sQFilter, orderby);
        // A plugin instance is created here only to call askTask, and it is given the caller's
        // view before the claim.
        TaskAskFormPlugin taskAskFormPlugin = new TaskAskFormPlugin();
        // 取第一张不是当前任务的工单
        DynamicObject restask = new DynamicObject();
        if (alltasks != null && alltasks.size() > 0) {
            // Example: rows [3, 8] with curId 3 give task 8 and an empty message. A lone row 3
            // gives the current task back with LATEST_TASK_CAN_NOT_SKIP.
            for (DynamicObject task0 : alltasks) {
                Long id = task0.getLong("id");
                if (!id.equals(curId)) {
                    restask = task0;
                    msg = "";
                    break;
                } else {
                    success = false;
                    restask = task0;
                    code = GetNextTaskResultEnum.LATEST_TASK_CAN_NOT_SKIP.getCode();
                    msg = GetNextTaskResultEnum.LATEST_TASK_CAN_NOT_SKIP.getMsg();
                }
            }
        } else {
            // 没有任务时，审批界面不能跳到下一单，其他界面尝试领取任务
            String approveFormId = getApproveFormId();
            // This is a substring test, so when approveFormId is task_approve both task_approve
            // and task_approve_backup pages take the NO_AUDIT_TASK branch instead of claiming.
            if (view.getFormShowParameter().getFormId().contains(approveFormId)) {
                success = false;
                code = GetNextTaskResultEnum.NO_AUDIT_TASK.getCode();
                msg = GetNextTaskResultEnum.NO_AUDIT_TASK.getMsg();
            } else {
                // The center id is stored in the view's custom parameters and also passed to
                // askTask.
                view.getFormShowParameter().setCustomParam("sscid.id", sscId);
                taskAskFormPlugin.setView(view);
                // Requests one task for the center. A non-empty "success" entry in the returned
                // map counts as a successful claim.
                Map<String, StringBuffer> askTaskRsMap = taskAskFormPlugin.askTask(1, sscId);
                // 如果领成功了，就去读取第一个
                if (askTaskRsMap.get("success") != null && org.apache.commons.lang3.StringUtils.isNotEmpty(askTaskRsMap.get("success").toString())) {
                    // Re-runs this method to read the claimed task. If the query is still empty,
                    // it reaches the claim step again.
                    result = getAllTasks(orm, selectfields, sQFilter, sscId, curId, view);
                    return result;
                } else {
                    success = false;
                    code = GetNextTaskResultEnum.NO_WAITDIS_TASK.getCode();
                    msg = GetNextTaskResultEnum.NO_WAITDIS_TASK.getMsg();
                }

            }
        }
        result.setSuccess(success);
        result.setResTask(restask);
        result.setMsg(msg);
        result.setCode(code);
        return result;
    }


    /**
     * Returns up to num tasks, in input order, whose workflow the person has not already handled
     * and for which the person is not an earlier handler of the shared-service node. Null or empty
     * input gives an empty collection.
     */
    public static DynamicObjectCollection getTasks(DynamicObjectCollection tasks, long personId, int num) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (tasks == null || tasks.size() == 0) {
            return result;
        }
        //批量查询，优化性能
        HashMap<Long, Set<Long>> personsExistedInWorkflow = getPersonsExistedInWorkflow(tasks);
        for (DynamicObject task : tasks) {
            // 跳过流程中已处理过或前置处理过共享中心节点的人员
            Set<Long> persons = personsExistedInWorkflow.get(task.getLong("assignid"));
            Set<Long> aheadHandlerOfSSCNode = WorkFlowInfoHelper.getAheadHandlerOfSSCNode(task.getLong("assignid"));
            // A null set counts as not containing the person, so tasks without workflow data are
            // kept.
            if ((persons == null || !persons.contains(personId)) && (aheadHandlerOfSSCNode == null || !aheadHandlerOfSSCNode.contains(personId))) {
                result.add(task);
                // The result stops growing once it reaches num. A num of 0 or less never equals a
                // size of at least 1, so every eligible task is returned.
                if (result.size() == num) {
                    break;
                }
            }
        }
        return result;

    }

    /**
     * 批量查询相关流程中已处理过的人员，按流程id分组
     *
     * @param tasks
     * @return
     */
    public static HashMap<Long, Set<Long>> getPersonsExistedInWorkflow(DynamicObjectCollection tasks) {
        // Primary keys of task_taskbill_child rows whose issame flag is "1".
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("task_taskbill_child", new QFilter("issame", "=", "1").toArray(), null, -1);
        List<Long> isNotSameBillTaskIds = ids.stream().map(e -> (Long) e).collect(Collectors.toList());
        // No filter is given, so every entry of every task_taskbill row is read, each with its
        // child key and task type.
        DynamicObjectCollection billTaskEntries = QueryServiceHelper.query("task_taskbill", "id,entryentity.childpkid as childPkId,entryentity.tasktype as taskTypeId", null);
        ArrayList<String> isNotSameBillTasks = new ArrayList<>();
        for (DynamicObject entry : billTaskEntries) {
            if (isNotSameBillTaskIds.contains(entry.getLong("childPkId"))) {
                // The key joins the bill id and the task type id, for example "101_7".
                isNotSameBillTasks.add(entry.getLong("id") + "_" + entry.getString("taskTypeId"));
            }
        }
        Set<Long> needFindWorkflows = new HashSet<>();
        for (DynamicObject task : tasks) {
            // The same key format is built from the task's bill type and task type, so only tasks
            // with a flagged pair have their workflow looked up.
            if (isNotSameBillTasks.contains(task.getLong("billtype.id") + "_" + task.getLong("tasktypeid.id"))) {
                needFindWorkflows.add(task.getLong("assignid"));
            }
        }
        // 排除assignid为0的任务
        needFindWorkflows.remove(0L);
        // Maps each workflow id to the set of person ids recorded on its nodes.
        DynamicObjectCollection nodes = QueryServiceHelper.query("task_partaskinstnode", "workflowid,personid", new QFilter("workflowid", "in", needFindWorkflows).toArray());
        HashMap<Long, Set<Long>> map = new HashMap<>();
        for (DynamicObject node : nodes) {
            Set<Long> set = map.computeIfAbsent(node.getLong("workflowid"), k -> new HashSet<>());
            set.add(node.getLong("personid"));
        }
        return map;
    }

    /**
     * @param formView
     * @param taskId
     * @param isHisTask
     * @param callBack
     * @see #showFormToApprove(IFormView, Long, boolean, CloseCallBack, String, BiConsumer)
     */
    public static void showFormToApprove(IFormView formView, Long taskId, boolean isHisTask, CloseCallBack callBack, String invoker) {
        showFormToApprove(formView, taskId, isHisTask, callBack, invoker, null);
    }

    /**
     * 跳转到任务审批界面
     *
     * @param formView                      调用界面
     * @param taskId                        任务Id
     * @param isHisTask                     是否是任务历史
     * @param callBack                      关闭事件
     * @param invoker                       调用者，参考枚举值TaskApprovePageInvokerEnum
     * @param formShowParameterConsumer 自定义参数设置
     */
    public static void showFormToApprove(IFormView formView, Long taskId, boolean isHisTask, CloseCallBack callBack, String invoker, BiConsumer<FormShowParameter, DynamicObject> formShowParameterConsumer) {

        // History tasks come from task_taskhistory and active ones from task_task, and
        // validateTaskData stops here on missing or incomplete data.
        DynamicObject task = getTaskDynObj(taskId, isHisTask);
        if (!validateTaskData(formView, task)) {
            return;
        }

        String formId = getApproveFormId();
        // 调用界面指定使用备用审批界面
        String taskApproveBackUp = (String) formView.getFormShowParameter().getCustomParam("taskApproveBackUp");
        // The calling page's taskApproveBackUp parameter overrides the form chosen by the global
        // setting.
        if ("true".equals(taskApproveBackUp)) {
            formId =  "task_approve_backup";
        }
        String poolType = task.getString("pooltype");
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(formId);
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.getOpenStyle().setTargetKey("_submaintab_");
        showParam.setCloseCallBack(callBack);

        setCommonParams(showParam, task);
        // These opinion and reason fields are passed only for active tasks, matching the extra
        // fields getTaskDynObj selects for task_task.
        if (!isHisTask) {
            showParam.setCustomParam("approveop", task.getString("approveop"));
            showParam.setCustomParam("pendingopinion", task.getString("pendingopinion"));
            showParam.setCustomParam("pendingopinions", task.get("pendingopinions"));
            showParam.setCustomParam("rescanopinion", task.getString("rescanopinion"));
            showParam.setCustomParam("unpassreasondata", task.getString("unpassreasondata"));
        }
        if (TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue().equals(invoker)) {
            showParam.setCustomParam("pooltype-mytask", poolType);
        } else if (TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue().equals(invoker)) {
            showParam.setCustomParam("from", "admin");
        }
        showParam.setCustomParam("sourcePageId", formView.getPageId());
        // The page id is fixed for a given caller page, form and task, for example
        // "abc_task_approve_42" for task 42.
        showParam.setPageId(formView.getPageId() + "_" + formId + "_" + taskId);
        // 自定义参数设置
        if (formShowParameterConsumer != null) {
            // The consumer runs after all built-in parameters are set, so it can overwrite any of
            // them.
            formShowParameterConsumer.accept(showParam, task);
        }
        formView.showForm(showParam);
    }

    /**
     * 跳转到质检处理界面
     *
     * @param formView
     * @param taskId
     * @param isHisTask
     * @param callBack
     * @param isTracked 是否只跟踪，不处理
     */
    public static void showFormToQualityCheck(IFormView formView, Long taskId, boolean isHisTask, CloseCallBack callBack, String invoker, boolean isTracked) {

        DynamicObject task = getTaskDynObj(taskId, isHisTask);
        if (!validateTaskData(formView, task)) {
            return;
        }
        FormShowParameter showParam = new FormShowParameter();
        // 根据任务状态确定打开的质检界面
        String state = task.getString("state");
        String formId = "";
        // An unrecognised state string gives null, which is reported as an error before the
        // switch.
        TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
        if (taskState == null) {
            formView.showErrorNotification(
                    String.format(ResManager.loadKDString("任务状态异常，请联系管理员。异常信息： “%s”。", "MytaskListPlugin_60", "ssc-task-formplugin", new Object[0]),
                            "taskState is null"));
            return;
        }
        // Each state group selects a form: distribution, checking and recycle states open the
        // check form, rectifying states the rectify form, review states the review form, and
        // completion the review form read-only. Any other state is reported as an error.
        switch (taskState) {
            case TO_BE_DIS:
            case TO_BE_MANUAL_DIS:
            case DIS_EXCEPTION:
            case CHECKING:
            case PAUSE_CHECKING:
            case RECYCLE:
                formId = "task_quality_docheck";
                break;
            case RECTIFYING:
            case PAUSE_RECTIFYING:
                formId = "task_quality_dorectify";
                break;
            case REVIEW:
            case PAUSE_REVIEW:
                formId = "task_quality_doreview";

                break;
            case QUA_CHECK_COMPLETED: {
                formId = "task_quality_doreview";
                showParam.setCaption(ResManager.loadKDString("质检任务处理已完成", "MytaskListPlugin_41", "ssc-task-formplugin", new Object[0]));
                // A completed check is opened in view status with a fixed caption.
                showParam.setStatus(OperationStatus.VIEW);
            }
            break;
            default:
                formView.showErrorNotification(
                        String.format(ResManager.loadKDString("任务状态异常，请联系管理员。异常信息： “%s”。", "MytaskListPlugin_60", "ssc-task-formplugin", new Object[0]),
                                "taskState = " + taskState.getName()));
                return;
        }
        showParam.setFormId(formId);
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.getOpenStyle().setTargetKey("_submaintab_");
        showParam.setCloseCallBack(callBack);

        setCommonParams(showParam, task);
        showParam.setCustomParam("reformperson", task.getString("reformperson.id"));
        // 质检样本库
        showParam.setCustomParam("sampraryLibId", task.getString("qualitysamplelibrary.id"));
        // Both personal-list and similar-bill callers are marked as coming from the personal task
        // list, and tracking-only use forces view status.
        if (TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue().equals(invoker) || TaskApprovePageInvokerEnum.SMART_APPROVAL_SIMILAR_BILL.getValue().equals(invoker)) {
            // 个人任务-mytask
            showParam.setCustomParam("pooltype-mytask", task.getString("pooltype"));
            showParam.setCustomParam("ismytask", "mytask");
            // 只跟踪时以查看状态打开
            if (isTracked) {
                showParam.setStatus(OperationStatus.VIEW);
            }
        } else if (TaskApprovePageInvokerEnum.QUALITY_CHECK_MANAGE_LIST.getValue().equals(invoker) || TaskApprovePageInvokerEnum.QUALITY_CHECK_PROGRESS_DETAIL_RPT.getValue().equals(invoker)) {
            // 质检管理界面
            showParam.setCustomParam("ismanagepage", "ismanagepage");
            // Management and progress-report callers always open the form read-only.
            showParam.setStatus(OperationStatus.VIEW);
        }
        formView.showForm(showParam);
    }

    /**
     * Loads one task with the fields every opening page needs, from the history or the active
     * entity.
     */
    private static DynamicObject getTaskDynObj(Long taskId, boolean isHisTask) {
        String entityName = "task_taskhistory";
        String selectFields =
                "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, tasktypeid.id, personid.id, imagenumber,"
                        + "billtype.id, billtype.isembed, billtype.bindbill.number, billtype.bindform.number, billtype.isstoredindb,"
                        + "bizdata_tag, innermsg, apprevalmessage, decisionitem, qualitysamplelibrary.id, reformperson.id,"
                        + "unpassreasondesc, pendingopinion,pendingopinions.fbasedataid as pendingopinions, rescanopinion";
        if (!isHisTask) {
            entityName = "task_task";
            // approveop and unpassreasondata are selected only from task_task.
            selectFields = selectFields + ", approveop, unpassreasondata";
        }
        QFilter idFilter = new QFilter("id", "=", taskId);
        // A task that is not found is reported by validateTaskData's null check.
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectFields, new QFilter[]{idFilter});
    }

    /**
     * Checks in order: task present, non-zero bill type and task type ids, and a non-empty bound
     * document number. The first failing check shows its message and returns false.
     */
    private static boolean validateTaskData(IFormView formView, DynamicObject task) {
        if (task == null) {
            formView.showTipNotification(
                    ResManager.loadKDString("任务数据不存在，可能已被删除。", "TaskApprevalHelper_0", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        if (task.getLong("billtype.id") == 0 || task.getLong("tasktypeid.id") == 0) {
            formView.showErrorNotification(
                    ResManager.loadKDString("任务类型或业务单据不存在。", "TaskApprevalHelper_1", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        String billBill = task.getString("billtype.bindbill.number");
        if (org.apache.commons.lang3.StringUtils.isEmpty(billBill)) {
            formView.showErrorNotification(
                    ResManager.loadKDString("获取业务单据属性：“来源单据”异常。", "TaskApprevalHelper_2", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private static void setCommonParams(FormShowParameter showParam, DynamicObject task) {
        String bizdata_tag = task.getString("bizdata_tag");
        // An empty bizdata_tag is passed as null rather than as an empty string.
        String bizdata = org.apache.commons.lang3.StringUtils.isEmpty(bizdata_tag) ? null : bizdata_tag;

        showParam.setCustomParam("taskid", task.getLong("id"));
        showParam.setCustomParam("tasktypeid", task.getLong("tasktypeid.id"));
        showParam.setCustomParam("billtypeid", task.getLong("billtype.id"));
        showParam.setCustomParam("billtype", task.getString("billtype.bindbill.number"));
        showParam.setCustomParam("billid", task.getString("billid"));
        showParam.setCustomParam("billno", task.getString("billnumber"));
        showParam.setCustomParam("personid", task.getString("personid.id"));
        showParam.setCustomParam("bizdata", bizdata);
        showParam.setCustomParam("apprevalmessage", task.getString("apprevalmessage"));
        showParam.setCustomParam("innermsg", task.getString("innermsg"));
        showParam.setCustomParam("state", task.getString("state"));
        showParam.setCustomParam("pooltype", task.getString("pooltype"));
        showParam.setCustomParam("billnumber", task.getString("billtype.bindbill.number"));
        // The bound form comes from the task's bill child configuration through TaskBillChildUtil,
        // and null is passed when no row is found.
        DynamicObject bindForm = new TaskBillChildUtil().queryOne(task, "bindform.number");
        String bindFormNumber = bindForm == null ? null : bindForm.getString("bindform.number");
        showParam.setCustomParam("bindform", bindFormNumber);
        showParam.setCustomParam("sourcetaskid", task.getLong("sourcetaskid"));
        showParam.setCustomParam("isembed", task.getBoolean("billtype.isembed"));
        showParam.setCustomParam("imageNumber", task.getString("imagenumber"));
        showParam.setCustomParam("decisionitem", task.getString("decisionitem"));
        showParam.setCustomParam("unpassreasondesc", task.getString("unpassreasondesc"));
        // The center id is passed as a string of the numeric id.
        showParam.setCustomParam("sscid", String.valueOf(task.getLong("sscid.id")));
    }

    /**
     * Returns "task_approve_backup" when the global taskApproveBackUp parameter is the string
     * "true", and "task_approve" for any other value, including null.
     */
    public static String getApproveFormId() {
        String approveFormId = "task_approve";
        // 判断是否启用备用审批页面
        if ("true".equals(TaskParamHelper.getTaskParamByName("taskApproveBackUp"))) {
            approveFormId = "task_approve_backup";
        }
        return approveFormId;
    }

    /**
     * 查询任务类型是否配置了预处理
     *
     * @param billTypeId
     * @return
     */
    public static boolean queryPreProcess(long billTypeId) {
        QFilter qFilter = new QFilter("id", "=", billTypeId);
        // Reads the preprocess flag of the task_taskbill row with this id, and try-with-resources
        // closes the DataSet. The last row read sets the result, and no row gives false.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TaskApprevalHelper.class.getName() + ".queryPreProcess", "task_taskbill", "preprocess", new QFilter[]{qFilter}, null)) {
            boolean flag = false;
            for (Row row : dataSet) {
                flag = row.getBoolean("preprocess");
            }
            return flag;
        }
    }
}
