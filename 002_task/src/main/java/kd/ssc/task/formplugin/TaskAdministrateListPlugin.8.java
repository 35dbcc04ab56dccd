package kd.ssc.task.formplugin;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.enums.approveRebuild.PriorityDownAdjustEnum;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

public class TaskAdministrateListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener{

    private boolean isFirstInitialForCommonFilter = false;

    /**
     * 更新任务的工作流消息为一级审批
     * @param taskDynObj
     */
    private void updateWfState(DynamicObject taskDynObj) {
        // The single task is wrapped in an array because the utility takes an array. It is
        // labelled with the localized level-one approval text.
        TaskWorkFlowUtil.updateMsgCreateTask(new DynamicObject[]{taskDynObj},
                ResManager.loadKDString("一级审批", "TaskAdministrateListPlugin_46", "ssc-task-formplugin"));
    }

    /**
     * 将任务的并行审批节点记录置为待删除状态
     * @param taskDynObj
     */
    private void updateWfAuditMsg(DynamicObject taskDynObj) {
        // The primary key is cast to Long; any other key type throws ClassCastException.
        Long taskid = (Long) taskDynObj.getPkValue();
        DynamicObject[] updateRecords = BusinessDataServiceHelper.load("task_partaskinstnode",
                "personid,dealdate,taskstate", new QFilter[]{new QFilter("taskid", "=", taskid)});
        // Saving is skipped when the task has no parallel node records.
        if (updateRecords.length > 0) {
            for (DynamicObject updateRecord : updateRecords) {
                // Personid 0 clears the handler. The deal date is stamped with the current time.
                updateRecord.set("personid", 0L);
                updateRecord.set("dealdate", new Date());
                updateRecord.set("taskstate", AuditStateEnum.TODEL.getState());
            }
            SaveServiceHelper.save(updateRecords);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action ids are distinct, so at most one of the following branches runs even though
        // each is a separate if.
        String actionId = e.getActionId();
        // A null return value means the dialog closed without confirming. The returned map carries
        // the opinion and the internal message.
        if("bar_repulse".equals(actionId) && e.getReturnData() != null){
            Map<String,String> ret = (Map<String, String>) e.getReturnData();
            String opinion = ret.get("opinion");
            String innermsg = ret.get("innermsg");
            ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
            // The set removes duplicate primary keys before the ids are handed on.
            Set<Long> taskIdSet=new HashSet<>(8);
            for (ListSelectedRow selectedRow : selectedRows) {
                taskIdSet.add((Long)selectedRow.getPrimaryKeyValue());
            }
            String isEmbed = this.getView().getPageCache().get("isembed");
            // 判断是否通过申请链接方式进入单据界面处理单据,重写处理单据逻辑
            if(StringUtils.isNotEmpty(isEmbed) && Boolean.parseBoolean(isEmbed)){
                getTaskAndAppreval(e.getActionId() ,ResManager.loadKDString("打回","TaskAdministrateListPlugin_37","ssc-task-formplugin",new Object[0]), opinion, innermsg);
            }else{
                List<Long> pkIdList = new ArrayList<>(taskIdSet);
                // The success notice appears only when every selected task succeeded; on partial
                // success none is shown here, and the list is refreshed either way.
                int totalSuccessCount = getTaskAndApprevalNew(pkIdList,opinion,innermsg);
                if(totalSuccessCount == pkIdList.size()){
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskApproveHelper_2", "ssc-task-formplugin"));
                }
                refreshBillList(true);
            }
        }
        if(("admin_assigntask".equals(actionId) || "admin_redistribution".equals(actionId)) && e.getReturnData() != null){
            // The assign dialogs return a JSON string, which is passed on as is for the tip
            // message.
            String jsonString = (String)e.getReturnData();
            showTipNotificationByAssign(jsonString);
            refreshBillList(true);
        }
        if("task_taskpause".equalsIgnoreCase(actionId)) {
            Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
            List<Long> selectedRowIds = new ArrayList(selectedTasks.keySet());
            StringBuilder tipMsg = new StringBuilder();
            for (Long taskId : selectedRowIds) {
                // This runs before the return-data null check, so tasks held in the mutex cache
                // are reported even when the dialog returned nothing. Row keys are 0-based, so
                // rowKey 0 is shown as row 1.
                if (MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                    tipMsg.append(String.format(ResManager.loadKDString("第%s行任务正在审批中，无法暂挂。", "TaskAdministrateListPlugin_94", "ssc-task-formplugin"), selectedTasks.get(taskId) + 1));
                }
            }
            if (tipMsg.length() > 0) {
                getView().showTipNotification(tipMsg.toString());
                return;
            }
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (e.getReturnData() == null) {
                return;
            }
            pauseActionNew(selectedRowIds, returnData);
            refreshBillList(true);
        }
        if("task_modifypriority".equalsIgnoreCase(actionId)) {
            Object returnData = e.getReturnData();
            if(returnData == null){
                return;
            }
            modifyPriorityAction((ListSelectedRowCollection) returnData);
        }
        if("disrule_match".equals(actionId)){
            if(e.getReturnData() == null){
                return;
            }
            // The dialog's returned rows are paired with the list's current selection.
            ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) e.getReturnData();
            openDisRuleMatchResult(((BillList)this.getControl("billlistap")).getSelectedRows(),returnDatas);
        }
    }

    /**
     * 修改任务优先级
     *
     * @param selRowCollection 选中的目标优先级
     */
    private void modifyPriorityAction(ListSelectedRowCollection selRowCollection) {
        // Only the first returned row is used as the target priority level; at least one row is
        // expected.
        ListSelectedRow returnData =selRowCollection.get(0);
        Long targetLevelId = (Long) returnData.getPrimaryKeyValue();
        // Task ids come from the page cache entry "selectedTaskInfo", not the current selection.
        // When it is absent or empty, no "taskIdList" is sent and a count of 0 is passed on.
        Set<Long> pkIdSet =SerializationUtils.fromJsonString(getPageCache().get("selectedTaskInfo"),Set.class);
        Map<String,Object> paramMap=new HashMap<>(8);
        List<Long> taskIdList=new ArrayList<>();
        if(!CollectionUtils.isEmpty(pkIdSet)){
            taskIdList=new ArrayList<>(pkIdSet);
            paramMap.put("taskIdList",taskIdList);
        }
        Long currUserId=RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId",currUserId);
        paramMap.put("targetLevelId",targetLevelId);
        paramMap.put("adjustSource", PriorityDownAdjustEnum.ADMIN_TASK_LIST.getValue());
        // Remote call to the ssc task service. Its result map is handed to TaskModifyPriority,
        // which reports the outcome against the number of tasks sent.
        Map<String,Object> resultMap=(Map<String,Object>)DispatchServiceHelper.invokeBizService("ssc",
                "task" ,"ITaskService","taskModifyPriority",new Object[]{paramMap});
        TaskModifyPriority.taskModifyPriorityAction(getView(), resultMap, taskIdList.size());
        refreshBillList(true);
    }

    private void pauseActionNew(List<Long> selectedRowIds, Map<String, Object> returnData) {
        // The pending opinion ids and the reason come from the pause dialog and are sent unchanged
        // for every task.
        List<Long> pendingids = (List<Long>) returnData.get("pendingids");
        String pending = (String) returnData.get("reason");
        if(!CollectionUtils.isEmpty(selectedRowIds)){
            // One service call per task. The first failure shows its message and returns, so later
            // tasks are not attempted, earlier ones stay paused, and the success notice is
            // skipped.
            for (Long id : selectedRowIds) {
                Map<String, Object> paramMap=new HashMap<>();
                paramMap.put("taskId", id);
                long currUserId =RequestContext.get().getCurrUserId();
                paramMap.put("currentPersonId", currUserId);
                paramMap.put("reason", pending);
                paramMap.put("pendingOpinionList", pendingids);
                paramMap.put("origin",ApproveOriginEnum.LIST.getValue());
                Map<String, Object> resultMap =(Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                        "task" ,"ITaskService","taskApproveByPend",new Object[]{paramMap});
                String success=(String)resultMap.get("success");
                if ("false".equals(success)){
                    String msg=(String)resultMap.get("msg");
                    String msgType = (String)resultMap.get("msgType");
                    // A missing msgType is treated as a warning; any type other than warn or error
                    // shows nothing.
                    if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)){
                        this.getView().showTipNotification(msg);
                    }else if(MsgTypeEnum.ERROR.getValue().equals(msgType)){
                        this.getView().showErrorNotification(msg);
                    }
                    return;
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("暂挂成功。","MytaskListPlugin_49","ssc-task-formplugin"));
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // This is set before the views are hidden and the filters are applied below.
        isFirstInitialForCommonFilter = true;
        // 初始化参数时，隐藏分配任务按钮和打回任务按钮
        IFormView view = this.getView();
        // 隐藏分配任务按钮
        view.setVisible(false, new String[]{"assigningtasks"});
        // 隐藏打回分配任务按钮
        view.setVisible(false, new String[]{"backtaskassigning"});
        // 隐藏查看流程图按钮
        view.setVisible(false, new String[] {"viewflowchart1"});
        // 隐藏查看凭证按钮
        view.setVisible(false, new String[] {"genvoucher"});
        // 标注当前用户身份
        identifyCurrentUser();
        // 根据首页传入的参数过滤任务数据
        filterTaskDataFromHeadPage();
        /** 隐藏我的任务及质检相关按钮 **/
        hideMyTaskButton();
    }

    /**
     * 在页面缓存中记录当前用户身份（当前置为空）
     */
    private void identifyCurrentUser() {
        RequestContext.get().getUserId();
        String identity = "";
        this.getPageCache().put("identity", identity);
    }

    /**
     * 隐藏我的任务及质检页签的按钮
     *
     */
    private void hideMyTaskButton() {
        this.getView().setVisible(false,
                new String[] {"mytask_pass", "mytask_nopass", "mytask_repulseonly", "mytask_viewphoto",
                        "mytask_viewphotocheck", "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart",
                        "mytask_qingviewlist", "mytask_more", "maintenance", "identifyinginvoice","quality_returnassigntask",
                        "quality_delete", "quality_assignimme", "quality_assigntask","quality_viewphoto","quality_qingviewlist", "quality_export",
                        "checkvoucherbtn", "removemutexcache","quality_recycle","quality_cancelrecycle","quality_pause","quality_cancelpause",
                        "quality_discard","btncirculation","circulatelog"});
    }

    /**
     * 状态 是 已处理 ，任务管理页
     * @param view
     */
    private void setProcessingButton(IFormView view){
        List<String> hideButtons = new ArrayList(Arrays.asList("admin_assigntask",
                "admin_cancleback", "admin_disrulequery","admin_repulse","recalctime"));
        List<String> showButtons = new ArrayList(Arrays.asList("admin_pause",
                "admin_redistribution", "admin_modifypriority","admin_back","admin_viewflowchart",
                "admin_qingviewlist","admin_more","admin_statetracker","admin_exportexcel"));
        // toArray returns a new array of the list's size when the given one is smaller, and leaves
        // null after the last element when it is larger, as with 9 ids in an 11-slot array.
        view.setVisible(false, hideButtons.toArray(new String[4]));
        view.setVisible(true, showButtons.toArray(new String[11]));

    }
    /**
     * 状态 是 未上传，任务管理页
     * @param view
     */
    private void setUnuploadButton(IFormView view){
        List<String> hideButtons = Arrays.asList("admin_pause",
                "admin_redistribution", "admin_back", "admin_repulse", "admin_viewphoto", "admin_assigntask",
                "admin_modifypriority", "admin_cancleback", "admin_disrulequery","recalctime");
        List<String> showButtons = Arrays.asList("admin_repulse",
                "admin_viewflowchart", "admin_qingviewlist","admin_more","admin_statetracker","admin_exportexcel");
        // When the given array is shorter than the list, toArray allocates one of the list's size;
        // when longer, the slot right after the last element is set to null. Here 10 ids go in and
        // the 6 shown ids fill a 7-slot array. The show call runs after the hide call, so
        // admin_repulse, which is in both lists, ends up visible.
        view.setVisible(false, hideButtons.toArray(new String[8]));
        view.setVisible(true, showButtons.toArray(new String[7]));
    }

    /**
     * 状态 是 未处理，任务管理页
     * @param view
     */
    private void setUnprocessButton(IFormView view) {
        List<String> hideButtons = new ArrayList(Arrays.asList("admin_pause",
                "admin_redistribution", "admin_back", "admin_repulse","recalctime"));
        List<String> showButtons = new ArrayList(Arrays.asList("admin_assigntask",
                "admin_modifypriority","admin_cancleback","admin_viewflowchart",
                "admin_qingviewlist", "admin_more","admin_statetracker","admin_disrulequery","admin_exportexcel"));
        view.setVisible(false, hideButtons.toArray(new String[4]));
        view.setVisible(true, showButtons.toArray(new String[11]));
    }

    /**
     * 状态 是 已完成，任务管理页
     * @param view
     */
    private void setFinishProcessButton(IFormView view) {
        List<String> hideButtons = new ArrayList(Arrays.asList("admin_pause",
                "admin_redistribution", "admin_cancleback", "admin_back", "admin_repulse", "admin_assigntask",
                "admin_modifypriority", "admin_disrulequery"));
        List<String> showButtons = new ArrayList(Arrays.asList("admin_viewflowchart", "admin_qingviewlist",
                "admin_more","admin_statetracker","admin_exportexcel","recalctime"));
        view.setVisible(false, hideButtons.toArray(new String[9]));
        view.setVisible(true, showButtons.toArray(new String[6]));
    }

    /**
     * @Description: 获取选中行ID与行索引对照关系
     * @return: Map<Long, Integer>
     */
    private Map<Long, Integer> getSelectedRowIndexInfo() {
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        Map<Long, Integer> rowIndexMap=new HashMap<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            // Keyed by primary key, so if one key repeats, the last row key wins.
            rowIndexMap.put((Long)selectedRow.getPrimaryKeyValue(),selectedRow.getRowKey());
        }
        return rowIndexMap;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs) {
        super.billListHyperLinkClick(hyperlinkclickargs);
        // Cancelling stops the default hyperlink handling; the task form is opened here instead.
        hyperlinkclickargs.setCancel(true);
        HyperLinkClickEvent args = hyperlinkclickargs.getHyperLinkClickEvent();
        IFormView view = this.getView();
        String clickPoolType=getPageCachePooltype();
        String fileldName = args.getFieldName();
        ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
        if("subject".equals(fileldName)){
            if(selectedRows.size() == 0){
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。","TaskAdministrateListPlugin_5","ssc-task-formplugin"));
                return ;
            }
            int rowIndex = args.getRowIndex();
            // This is null when the clicked row is not among the selected rows.
            Long taskId = getSelectRowId(selectedRows, rowIndex);
            //审批
            boolean isHisTask=false;
            String entityName = "task_task";
            // Tasks in the completed pool are read from the history entity instead of task_task.
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(clickPoolType)){
                isHisTask=true;
                entityName = "task_taskhistory";
            }
            QFilter idFilter = new QFilter("id","=",taskId);
            DynamicObject simpleTaskObj=QueryServiceHelper.queryOne(entityName,"id, sscid , personid.id, qualitysamplelibrary.id,tasktypeid.qualityjudge", new QFilter[]{idFilter});
            // A null result means the task was removed after the list was loaded.
            if(simpleTaskObj==null){
                getView().showTipNotification(ResManager.loadKDString("任务已删除，请刷新任务列表。","MytaskListPlugin_52","ssc-task-formplugin"));
                return;
            }
            String qualityjudge = simpleTaskObj.getString("tasktypeid.qualityjudge");
            long showsscid = simpleTaskObj.getLong("sscid");
            String sscType = DutyManageDataHelper.getSSCType(showsscid);
            // isHisTask is reassigned above, so it is not effectively final and the lambdas below
            // cannot capture it; this final copy carries the inverted flag into the form
            // parameters.
            boolean ifProcessing = !isHisTask;
            //按共享中心类型和任务性质选择打开的单据
            if(SSCTypeEnum.HR.getValue().equals(sscType) && TaskPropertyEnum.APPROVETASK.getValue().equals(qualityjudge)){
                TaskApprevalHelper.showFormToApprove(this.getView(), taskId, isHisTask,null, TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue(),(p,task)->{
                    p.setFormId("hstc_taskapprove_billhr");
                    p.setCustomParam("ifProcessing", ifProcessing);
                    //传入共享中心id
                    p.setCustomParam("sscid",task.getLong("sscid.id"));
                    setAppIdShowForm(p);
                });
            }else if(SSCTypeEnum.HR.getValue().equals(sscType) && TaskPropertyEnum.HANDLE_TASK.getValue().equals(qualityjudge)){
                TaskApprevalHelper.showFormToApprove(this.getView(), taskId, isHisTask,null, TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue(),(p,task)->{
                    p.setFormId("hstc_taskapprove_acthr");
                    p.setCustomParam("ifProcessing", ifProcessing);
                    //传入共享中心id
                    p.setCustomParam("sscid",task.getLong("sscid.id"));
                    setAppIdShowForm(p);
                });
            }else{
                TaskApprevalHelper.showFormToApprove(view, taskId, isHisTask,null, TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue(),(p,task)->setAppIdShowForm(p));
            }
            
        }

    }

    /**
     * 从业务管理首页进入且未指定应用时，将打开页面的应用设为 ssc
     * @param p
     */
    private void setAppIdShowForm(FormShowParameter p) {
        // An app id that is already set is kept; ssc is applied only when opened from the business
        // management index page.
        if("TaskBusinessManageIndexPlugin".equals(this.getView().getFormShowParameter().getCustomParams().get("sources"))
                && p.getAppId() == null)
            p.setAppId("ssc");
    }

    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        // The clicked row index is matched against each selected row's key. The first match wins,
        // and null is returned when nothing matches.
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if (rowIndex == rowKey) {
                // Going through a string accepts any numeric key type; a non-numeric key throws
                // NumberFormatException.
                return Long.valueOf(selectedRows.get(i).getPrimaryKeyValue()+"");
            }
        }
        return null;
    }

    /**
     * 屏蔽双击列表行打开任务。
     *
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent listrowclickevent) {
        
        listrowclickevent.setCancel(true);

    }

    /**
     * 从任务管理入口的页面带过来的参数，过滤对应的任务信息
     * 
     */
    private void addFilterForHeadPage() {
        // An "id <> -100" base keeps the filter non-empty, so the time conditions can always be
        // and-ed onto it.
        QFilter headPageFilter = new QFilter("id", "<>", "-100");
        String opr = this.getCustomParamaterValue("opr");
        if ("receivecomplete".equals(opr) || "complete".equals(opr)) {// 已办或已领已办时按完成时间过滤
            Date nowDate = new Date();// 得到当前系统时间
            Date startDate = null;
            Date endDate = null;
            try {
                String isToday = this.getCustomParamaterValue("isToday");
                // For a call on the 15th of a month without isToday, the range runs from the start
                // of the 1st to the end of the 15th. The true flag gives the start bound and false
                // gives the end bound.
                if ("true".equals(isToday)) {// isToday 为 true 时获取当天的时间范围，否则获取当月的时间范围
                    startDate = DateUtil.getCurDateForm(nowDate, true);
                    endDate = DateUtil.getCurDateForm(nowDate, false);
                } else {
                    Date firstDay = DateUtil.getFirstDayOfMonth(nowDate);
                    startDate = DateUtil.getCurDateForm(firstDay, true);
                    endDate = DateUtil.getCurDateForm(nowDate, false);
                }
            } catch (ParseException e) {
                // A date parse failure is rethrown unchecked as a system error.
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
            if (startDate == null || endDate == null) {
                return;
            }
            QFilter timefilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[] {startDate, endDate});
            if ("receivecomplete".equals(opr)) {
                // For receivecomplete, both completion time and receive time must fall in the same
                // range.
                timefilter = timefilter.and(QFilter.of("receivetime >= ? and receivetime <= ?", new Object[] {startDate, endDate}));
            }
            headPageFilter = headPageFilter.and(timefilter);
        }
    }



}
