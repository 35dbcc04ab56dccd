package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.enums.approveRebuild.PriorityDownAdjustEnum;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.helper.TaskQueryServiceHelper;

/**
 * 类功能描述：任务中心——我的任务
 */
public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
    private Set<String> needSkipPages = new HashSet<>(Arrays.asList("task_doqualitymanagement", "task_administrate", "task_administratemain"));

    /**
     * 类功能描述:暂挂
     */
    private void pauseOp() {
        // 返回的是选中的行对象集合
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // An empty selection stops here, so every branch below can assume at least one selected
        // task.
        if (selectedRows.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;
        // The set drops repeated primary keys, so each task id is sent to the dialog once.
        Set<Long> taskList = new HashSet<>(8);
        // 统计所选任务中的质检任务、审核任务及其中状态不符的数量
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
            taskList.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            // Only the first row of the query is read, so each selected id is expected to return
            // at least one row.
            DynamicObject taskDo = selectedRowData.get(0);
            // A task counts as a quality task when its quality sample library id is positive;
            // everything else is handled as an audit task.
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0L;
            String state = taskDo.getString("state");
            if (isQualityTask) {
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                hasAuditTask = true;
                if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                        && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<>(taskList);
        if (hasQualityTask && hasAuditTask) {
            // 审核任务和质检任务不能同时进行暂挂操作
            getView().showTipNotification(ResManager.loadKDString("请勿同时选择审核任务和质检任务。", "MytaskListPlugin_67",
                    "ssc-task-formplugin", new Object[0]));
        } else if (hasQualityTask) {
            // Quality tasks are rejected only when every selected one is in a wrong state; a mix
            // of valid and invalid quality tasks still opens the dialog with all ids. For example,
            // 3 selected with 1 abnormal goes on, and 3 with 3 abnormal stops.
            if (taskIds.size() == abnormalQualityTask) {
                getView().showTipNotification(ResManager.loadKDString("请选择待质检、待整改或待复核的质检任务。", "MytaskListPlugin_66",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }
            openQualityPendingDialog(taskIds);
        } else if (hasAuditTask) {
            // Audit tasks are stricter than quality tasks: one task outside "to be audited" or
            // "reupload image" rejects the whole selection.
            if (abnormalAuditTask > 0) {
                // The image display switch only changes which tip is shown; both tips reject the
                // same set of states.
                boolean displayImage = imageDisplayCtrl();
                if (displayImage) {
                    getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。",
                            "MytaskListPlugin_25", "ssc-task-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才可以暂挂。", "MytaskListPlugin_79",
                            "ssc-task-formplugin", new Object[0]));
                }
                return;
            }
            openPendingDialog(taskIds);
        }
    }

    private void openQualityPendingDialog(List<Long> taskIds) {
        if (!CollectionUtils.isEmpty(taskIds)) {
            IFormView view = this.getView();
            FormShowParameter para = new FormShowParameter();
            para.setFormId("task_qcpendingreasonsel");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.getOpenStyle().setTargetKey("tabap");
            para.setHasRight(true);
            // The "action_qc_repending" key is what the close callback matches on to continue the
            // quality pause after the reason is chosen.
            para.setCloseCallBack(new CloseCallBack(this, "action_qc_repending"));

            // The ids go to the reason dialog as a custom parameter rather than through the list
            // selection.
            para.setCustomParam("taskIds", taskIds);
            view.showForm(para);
        }
    }

    private void pauseActionNew(Map<String, Object> dataMap) {
        // The tasks to pause are read from the list's current selection when the reason dialog
        // returns, not from the ids sent to the dialog.
        List<Long> selectedRowIds = getSelectedRowIds();
        List<Long> pendingids = (List<Long>) dataMap.get("pendingids");
        String pending = (String) dataMap.get("reason");
        if (!CollectionUtils.isEmpty(selectedRowIds)) {
            for (Long taskId : selectedRowIds) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("taskId", taskId);
                long currUserId = RequestContext.get().getCurrUserId();
                paramMap.put("currentPersonId", currUserId);
                paramMap.put("reason", pending);
                paramMap.put("pendingOpinionList", pendingids);
                paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
                // Each task is paused by its own service call, carrying the current user, the
                // reason text, the chosen reason ids and the list origin.
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                        "task", "ITaskService", "taskApproveByPend", new Object[]{paramMap});
                String success = (String) resultMap.get("success");
                // The first failure ends the loop. Tasks earlier in the list have already been
                // submitted, and the list is not refreshed on this path.
                if ("false".equals(success)) {
                    String msg = (String) resultMap.get("msg");
                    String msgType = (String) resultMap.get("msgType");
                    // A missing message type is shown as a warning. A type that is neither warning
                    // nor error shows nothing but still stops the loop.
                    if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                        getView().showTipNotification(msg);
                    } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                        getView().showErrorNotification(msg);
                    }
                    return;
                }
            }
            // Refresh and the success tip run only when every call in the loop returned something
            // other than "false".
            refreshBillListAp(true);
            getView().showSuccessNotification(ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49",
                    "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 取消暂挂
     */
    private void cancelPauseOp() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;

        Set<Long> taskIdSet = new HashSet<>(8);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
            taskIdSet.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            DynamicObject taskDo = selectedRowData.get(0);
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0L;
            String state = taskDo.getString("state");
            if (isQualityTask) {
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isCancelPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                hasAuditTask = true;
                // Only audit tasks in the pause state can be un-paused, and any other state
                // rejects the whole selection.
                if (!state.equals(TaskStateEnum.PAUSE.getValue())) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<>(taskIdSet);
        if (hasQualityTask && hasAuditTask) {
            // 审核任务和质检任务不能同时进行取消操作
            getView().showTipNotification(ResManager.loadKDString("请勿同时选择审核任务和质检任务。", "MytaskListPlugin_67",
                    "ssc-task-formplugin", new Object[0]));
        } else if (hasQualityTask) {
            // Same rule as pausing: quality tasks are rejected only when none of the selected ones
            // is in a paused quality state.
            if (taskIds.size() == abnormalQualityTask) {
                getView().showTipNotification(ResManager.loadKDString("请选择“质检暂挂”、“整改暂挂”、“复核暂挂”的质检任务。",
                        "MytaskListPlugin_68", "ssc-task-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
            QualityApprovalPendingHelper.qualityCancelPauseAction(getView(), returnData);
        } else if (hasAuditTask) {
            if (abnormalAuditTask > 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("只有暂挂状态的任务才可以取消暂挂。", "MytaskListPlugin_27", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // The service calls run one task at a time and stop at the first failure. The earlier
            // tasks stay un-paused, and no list refresh follows on either path.
            for (Long taskId : taskIds) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("taskId", taskId);
                long currUserId = RequestContext.get().getCurrUserId();
                paramMap.put("currentPersonId", currUserId);
                paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                        "task", "ITaskService", "taskApproveByCancelPend", new Object[]{paramMap});
                String success = (String) resultMap.get("success");
                if ("false".equals(success)) {
                    String msg = (String) resultMap.get("msg");
                    String msgType = (String) resultMap.get("msgType");
                    if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                        getView().showTipNotification(msg);
                    } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                        getView().showErrorNotification(msg);
                    }
                    return;
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48", "ssc-task-formplugin", new Object[0]));
        }
    }

    private void saveApproveop(List<Long> selectedRowIds) {
        QFilter toDisfilter = new QFilter("id", "in", selectedRowIds);
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("task_task", "approveop",
                new QFilter[]{toDisfilter});
        for (DynamicObject taskObj : taskObjs) {
            // The operation flag is set to "1" on every task found. Ids with no matching task are
            // not loaded and are left alone.
            taskObj.set("approveop", "1");
        }
        SaveServiceHelper.save(taskObjs);
    }

    /**
     * 类功能描述:修改任务优先级
     */
    private void modifyTaskPriorityOp() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }
        // 0.判断是否选中了任务为质检任务
        String entityName = getTaskEntityFromCache();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // The first check covers the whole selection through the quality scheme. The loop below
        // checks each task's sample library again.
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            getView().showTipNotification(
                    ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin", new Object[0]));
            return;
        }
        Set<Long> selectedRowIds = selectedRows.stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue() + "")).collect(Collectors.toSet());
        List<Map<String, Object>> myTaskListInfo = TaskQueryServiceHelper.getMyTaskListInfoByPkIds(selectedRowIds);
        // This collects the distinct current priorities of the selected tasks, and those
        // priorities limit the choices in the picker.
        Set<Long> priorityIdSet = new HashSet<>(myTaskListInfo.size());

        boolean displayImage = imageDisplayCtrl();
        for (Map<String, Object> map : myTaskListInfo) {
            Long qualitySampleLibrary = (Long) map.get("qualitySampleLibrary");
            if (qualitySampleLibrary != 0L) {
                // 判断选择的任务是否质检任务,包含质检任务则提示不可处理
                getView().showTipNotification(
                        ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // 判断任务状态是否待处理
            String state = (String) map.get("state");
            if (!state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
                    && !state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                if (displayImage) {
                    getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以修改优先级。",
                            "MytaskListPlugin_28", "ssc-task-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(
                            ResManager.loadKDString("只有“待处理”状态的任务才可以修改优先级。", "MytaskListPlugin_80", "ssc-task-formplugin", new Object[0]));
                }
                return;
            }
            Long priority = (Long) map.get("priority");
            // 获取选中的工单优先级id
            priorityIdSet.add(priority);
        }
        // 缓存之前选中的审核任务id,备用
        getPageCache().put("selectedTaskInfo", SerializationUtils.toJsonString(selectedRowIds));

        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_tasklevel");
        para.setFormId("bos_listf7");
        //强制设置弹窗大小，不使用默认配置
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        // Single selection is required because the modify action reads only the first returned
        // row.
        para.setMultiSelect(false);
        para.setHasRight(true);
        para.setShowTitle(false);

        para.setCloseCallBack(new CloseCallBack(this, "action_modifypriority"));
        para.setIsolationOrg(false);
        // 添加前端过滤
        ListFilterParameter filter = new ListFilterParameter();
        // The picker lists only priorities the selected tasks already have and that are enabled.
        QFilter idFilter = new QFilter("id", "in", priorityIdSet);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        filter.setFilter(idFilter.and(enableFilter));
        para.setListFilterParameter(filter);
        this.getView().showForm(para);
    }

    /**
     * 修改优先级
     *
     * @param selRowCollection
     */
    private void modifyPriorityAction(ListSelectedRowCollection selRowCollection) {
        // The picker is single-select, so the first returned row is the target priority.
        ListSelectedRow returnData = selRowCollection.get(0);
        Long targetLevelId = (Long) returnData.getPrimaryKeyValue();
        // 获取批量修改的审核任务id
        Set<Long> pkIdSet = SerializationUtils.fromJsonString(getPageCache().get("selectedTaskInfo"), Set.class);
        Map<String, Object> paramMap = new HashMap<>(8);
        List<Long> taskIdList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(pkIdSet)) {
            taskIdList = new ArrayList<>(pkIdSet);
            paramMap.put("taskIdList", taskIdList);
        }
        Long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        paramMap.put("targetLevelId", targetLevelId);
        paramMap.put("adjustSource", PriorityDownAdjustEnum.MY_TASK_LIST.getValue());
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task",
                "ITaskService", "taskModifyPriority", new Object[]{paramMap});
        // The result handler receives the number of tasks sent so it can report on the batch.
        TaskModifyPriority.taskModifyPriorityAction(getView(), resultMap, taskIdList.size());
        // 刷新列表
        refreshBillListAp(true);
    }

    /**
     * 类功能描述：重写双击行事件
     *
     * @param evt 事件参数
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        String formId = this.getView().getFormShowParameter().getFormId();
        // Pages in the skip set keep the default double-click behaviour. On every other page the
        // default is cancelled and the approval task form opens instead.
        if (needSkipPages.contains(formId)) {
            //跳过指定页面
            return;
        }
        evt.setCancel(true);
        showFormApprovalTask();
    }

    /**
     * 过滤F7字段的数据范围
     *
     * @param args 过滤条件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        // 从缓存获取共享中心id
        String sscIDStr = getPageCache().get("sscid.id");
        // The bill type, task type and sharing center filters apply only after a sharing center id
        // has been cached. The cached value must parse as a long.
        if (StringUtils.isNotEmpty(sscIDStr)) {
            if ("billtype.id".equals(name)) {
                args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
                qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscIDStr)));
            } else if ("tasktypeid.id".equals(name)) {
                qfilters.add(new QFilter("orgfield", "=", Long.valueOf(sscIDStr)));
            } else if ("sscid.id".equals(name) || "sscid.name".equals(name)) {
                String myTaskListSscStr = getPageCache().get("myTaskListSscStr");
                if (StringUtils.isNotEmpty(myTaskListSscStr)) {
                    // The cached center list is narrowed by type before it limits the sharing
                    // center picker.
                    ArrayList<String> sscIdList = (ArrayList<String>) SerializationUtils.fromJsonStringToList(myTaskListSscStr, String.class);
                    HashSet<Long> sscIdLong = new HashSet<>(16);
                    filterSscBySscTpe(sscIdList, sscIdLong);
                    qfilters.add(new QFilter("id", "in", sscIdLong));
                }
            }
        }
        if ("usergroup.name".equals(name)) {
            List<Long> gids = new ArrayList<>(16);
            // Sharing center names chosen in the filter are mapped to org ids by name. If no name
            // matches, the user group picker is limited by an empty id list.
            List<Object> sscNames = this.getControlFilters().getFilter("sscid.name");
            QFilter nameFilter = new QFilter("name", "in", sscNames);
            DynamicObjectCollection ids = QueryServiceHelper.query("bos_org", "id", new QFilter[]{nameFilter});
            if (ids != null && !ids.isEmpty()) {
                for (DynamicObject obj : ids) {
                    gids.add(obj.getLong("id"));
                }
            }
            qfilters.add(new QFilter("createorg", "in", gids));
        } else if ("orgid.id".equals(name)) {
            List<Long> selectedMainOrgIds = ((IListView) getView()).getSelectedMainOrgIds();
            // The org picker is scoped by the first selected main org, so at least one main org
            // must be selected.
            OrgF7ViewShowHelper.beforeFilterContainerF7(args, selectedMainOrgIds.get(0));
        }
    }

}
