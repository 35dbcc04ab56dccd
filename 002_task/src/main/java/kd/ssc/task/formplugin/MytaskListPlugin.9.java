package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.approveRebuild.AppTypeEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.task.approveRebuild.TaskApproveService;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.image.SscImageServiceUtil;

public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
    private static final Log log = LogFactory.getLog(MytaskListPlugin.class);
    private static Map<String, String> permissionMap = new HashMap<>(7);


    /*** 打开批退原因列表,并根据选择批量批退**/
    public void openWithDrawalDialog(IFormView view, String operationKey, List<Long> taskIds, List<Object> decisionItemIds, List<Object> withdrawalids,
                                     String opinion, String innermsg, String nodeItemId) {
        //使用弹窗的方式 列出批退原因 ,选择完成后 返回对应的批退原因
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvalwithdrawal");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        // Without a bill type or task type the dialog cannot be filtered, so it stops with an
        // error.
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开“批退原因列表”失败，未查询到此任务的业务单据。", "MytaskListPlugin_46", "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开批退原因列表失败，未查询到此任务的任务类型。", "MytaskListPlugin_47", "ssc-task-formplugin", new Object[0]));
            return;
        }
        //1. 默认值选中传入的批退原因
        if (withdrawalids != null && withdrawalids.size() > 0) {
            // Pre-selects the reasons chosen earlier so the dialog reopens with them checked.
            para.setSelectedRows(withdrawalids.toArray());
        }

        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        // Only the first bill type and first task type are used, so with several tasks the reasons
        // offered are those of the first task.
        Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));

        //只显示包含当前单据类型与当前任务类型的批退原因
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        //2.过滤共享中心以当前工单的共享中心为准
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
        filter.setFilter(baseDataFilter);
        para.setListFilterParameter(filter);
        para.setCustomParam("opinion", opinion);
        para.setCustomParam("innermsg", innermsg);
        para.setCustomParam("operationkey", operationKey);
        para.setCustomParam("taskids", taskIds);
        para.setCustomParam("decisionitemids", decisionItemIds);
        para.setCustomParam("nodeItemId", nodeItemId);
        String bf = getPageCache().get("bf");
        para.setCustomParam("bf", bf);
        // The close callback key action_reWithdrawal is how the close event is routed back to this
        // plugin.
        para.setCloseCallBack(new CloseCallBack(this, "action_reWithdrawal"));
        view.showForm(para);

    }


    //批量审核时，使用批退原因，对应的动作
    private void withDrawalDialogAction(Map<String, Object> dataMap) {
        String btnKey = dataMap.get("btnkey") == null ? null : dataMap.get("btnkey").toString();
        List<Long> taskids = (List<Long>) dataMap.get("taskids");
        List<Object> decisionItemIds = (List<Object>) dataMap.get("decisionitemids");
        List<Object> withdrawalids = (List<Object>) dataMap.get("withdrawalids");
        String opinion = dataMap.get("opinion") == null ? null : dataMap.get("opinion").toString();
        String innermsg = dataMap.get("innermsg") == null ? null : dataMap.get("innermsg").toString();
        String nodeItemId = dataMap.get("nodeItemId") == null ? null : dataMap.get("nodeItemId").toString();
        if ("btnup".equalsIgnoreCase(btnKey)) {
            //未达标，未达标不完善
            openDecisionItemDialog(getView(), "bd_nopass", taskids, decisionItemIds, withdrawalids, opinion, innermsg);
        } else if ("btndown".equalsIgnoreCase(btnKey)) {
            //批退，提交打回修改
            openOpinionsAndInnerMsg4Repulse("bd_nopass", decisionItemIds, taskids, withdrawalids, opinion, innermsg, nodeItemId);
        } else {
            // Any other button key saves the reasons against the first task id only.
            Long taskid = taskids.get(0);
            saveUnPassResion(withdrawalids, taskid);
        }
    }

    private void saveUnPassResion(List<Object> withdrawalids, Long taskid) {
        // An empty list writes nothing, and a null list throws.
        if (withdrawalids.size() > 0) {
            WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
            List<Long> pkList = new ArrayList<>(10);
            for (Object item : withdrawalids) {
                // Each element must already be a Long, or the cast fails.
                pkList.add((Long) item);
            }

            // requiresNew runs the delete and both saves in their own transaction, apart from any
            // caller's. On any exception the whole transaction is marked for rollback, so none of
            // the three writes stays.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    //删除可能存在的批退原因
                    utils.deleteTaskWithdrawalUnpassById(taskid);
                    //保存到批退记录中 task_withdrawal_unpass
                    utils.saveTaskWithdrawalUnpass(pkList, taskid);
                    //保存到批退主表 task_unpass
                    utils.saveTaskUnpass(pkList, taskid);
                } catch (Exception excption) {
                    th.markRollback();
                }
            }
        }
    }

    private void batchProcessing(String opKey, String opinion, String innerMsg, List<Long> pkIds, List<Long> taskIds, List<Object> decisionItemIds, List<Object> withdrawalIds, String isEmbed) {

        FormShowParameter showParameter = getBatchForm(opKey, opinion, innerMsg, pkIds, taskIds, decisionItemIds, withdrawalIds, isEmbed);
        getView().showForm(showParameter);

    }

    private void batchProcessedAction(Map<String, Object> params) {
        getView().showSuccessNotification(ResManager.loadKDString("批量审批完成", "MytaskListPlugin_50", "ssc-task-formplugin", new Object[0]));
        // Clears the selection after the refresh so rows that were just processed are not still
        // ticked.
        refreshBillListAp(true);
    }

    private FormShowParameter getBatchForm(String opKey, String opinion, String innerMsg, List<Long> pkIds, List<Long> taskIds,
                                           List<Object> decisionItemIds, List<Object> withdrawalIds, String isEmbed) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_approval_progress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("opkey", opKey);
        showParameter.getCustomParams().put("opinion", opinion);
        showParameter.getCustomParams().put("innerMsg", innerMsg);
        // The id lists are passed as JSON strings in the custom params.
        showParameter.getCustomParams().put("pkIds", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(pkIds));
        showParameter.getCustomParams().put("taskIds", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(taskIds));
        showParameter.getCustomParams().put("decisionitemids", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(decisionItemIds));
        showParameter.getCustomParams().put("withdrawalids", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(withdrawalIds));
        showParameter.getCustomParams().put("batchcount", 20);
        showParameter.getCustomParams().put("isEmbed", isEmbed);

        CloseCallBack closeCallBack = new CloseCallBack(this, "action_batchAudit");
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }


    private boolean isBatchProcessing(List<Long> pkIds, List<Long> taskIds) {
        // A batch is used when either list holds 20 or more ids. This threshold matches the
        // batchcount of 20 passed to the progress form.
        return (pkIds != null && pkIds.size() >= 20) || (taskIds != null && taskIds.size() >= 20);
    }

    private boolean permission(String operationKey, Long sscId) {
        String appId = getView().getFormShowParameter().getAppId();
        String cusAppId = (String) this.getView().getFormShowParameter().getCustomParam("cusAppId");
        // A non-empty cusAppId custom param takes the place of the form's app id.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        String entityName = "task_task";
        // Throws NumberFormatException if the context user id is not numeric.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // An operation key missing from permissionMap gives a null permission id, and that null is
        // passed on to the check.
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        // Only a result of 1 grants permission. Any other value denies it.
        if (result == 1) {
            return true;
        } else {
            return false;
        }
    }

    private String getTaskEntityFromCache() {
        String poolType = (String) getPageCache().get("pooltype");
        return getTaskEntityFromCache(poolType);
    }

    private String getTaskEntityFromCache(String poolType) {
        // Only the COMPLETE pool maps to the history entity. Any other value, including null, maps
        // to task_task.
        return TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) ? "task_taskhistory" : "task_task";
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = (FormShowParameter) e.getFormShowParameter();
        String billFormId = "task_tasklist";
        if ((fsp instanceof ListShowParameter)) {
            billFormId = ((ListShowParameter) fsp).getBillFormId();
        }
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), billFormId, e.getFormShowParameter().getAppId());
        // Opening is cancelled when the user has no permitted shared center for this form and app.
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "MytaskListPlugin_61", "ssc-task-formplugin", new Object[0]));
        }
    }

    private void hideVoucherBtn() {
        String sscid = (String) getPageCache().get("sscid.id");
        // The voucher button is hidden only when a shared center is cached and VoucherUtil reports
        // it as not an FI type. With no cached center it stays visible.
        if (StringUtils.isNotEmpty(sscid) && VoucherUtil.notFISscType(sscid)) {
            getView().setVisible(Boolean.FALSE, new String[]{"checkvoucherbtn"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"checkvoucherbtn"});
        }
    }

    /**
     * 刷新列表，参数为true时清除勾选行
     */
    private void refreshBillListAp(boolean isClearSelRows) {
        ((IListView) this.getView()).refresh();
        if (isClearSelRows) {
            BillList list = (BillList) this.getControl("billlistap");
            list.clearSelection();
        }
    }

    //将Filter及其嵌套条件拆分为平铺的列表
    private List<QFilter> splitQFilters(List<QFilter> filters) {
        if (CollectionUtils.isEmpty(filters)) {
            return new ArrayList<>(0);
        }

        List<QFilter> filters_ = new ArrayList<>(8);

        for (QFilter qFilter : filters) {
            filters_.add(qFilter);
            // Each filter is added ahead of its nested filters. Both are kept, giving one flat
            // list. A null or empty input returns a new empty list.
            qFilter.getNests(true).forEach(p -> {
                filters_.add(p.getFilter());
            });
        }
        return filters_;
    }

    //共享中心名称过滤只允许“等于”比较符
    private void extracted(List<Map<String, List<Object>>> schemelist) {
        if (schemelist != null) {
            List<Map<String, List<Object>>> collect = schemelist.stream().filter(p -> p.get("FieldName") != null && p.get("FieldName").contains("sscid.name")).collect(Collectors.toList());
            // Throws if any condition on sscid.name lacks the accepted comparison code in its
            // Compare list. Conditions on other fields are not checked.
            if (!collect.isEmpty() && collect.stream().anyMatch(p -> !p.get("Compare").contains("110"))) {
                String msg = ResManager.loadKDString("共享中心目前只支持“等于”比较符进行过滤。", "MytaskListPlugin_74", "ssc-task-formplugin", new Object[0]);
                throw new KDBizException(msg);
            }
        }
    }


    //循环审批调用
    public int getTaskAndApprevalNew(String key, List<Long> pkIds, String opinion, String innerMsg,
                                     List<Object> decisionItemIds, String withdrawal, List<Object> withdrawalIdList, IFormView formView) {
        int totalSuccessCount = 0;//返回成功审核的数据条数
        // Stops at the first task that returns "false" and returns the count so far. Tasks
        // approved before it stay approved, and later tasks are not tried.
        for (Long taskId : pkIds) {
            DynamicObject taskDo = TaskApproveHelper.getTaskDo(taskId);
            //1.BOS业务参数
            String operation = "";//操作
            // A key other than bar_pass or bd_nopass leaves operation empty. afterApproveSuccess
            // then sets the workflow variable with an empty bar key.
            if ("bar_pass".equals(key)) {
                operation = "1";
            } else if ("bd_nopass".equals(key)) {
                operation = "2";
            }
            //决策项
            String decisionItem = "";
            // Action and nodeItemId are read from the page cache, so every task in the loop gets
            // the same values.
            String action = formView.getPageCache().get("action");
            if ("repulse".equals(action)) {
                decisionItem = "2";
            } else if ("repulse_both".equals(action)) {
                decisionItem = "4";
            }
            Long curDecisionItem = null;
            if (!CollectionUtils.isEmpty(decisionItemIds)) {
                // Only the first decision item is used, and it is used for every task.
                curDecisionItem = (Long) decisionItemIds.get(0);
            }
            //批退原因
            String withdrawalId = "";
            if (!CollectionUtils.isEmpty(withdrawalIdList)) {
                // The JSON form of the reason ids goes to afterApproveSuccess. The raw list goes
                // into the approval parameters only when it is non-empty.
                withdrawalId = kd.bos.dataentity.serialization.SerializationUtils.toJsonString(withdrawalIdList);
            }
            //退回环节
            String nodeItemId = (String) formView.getPageCache().get("nodeItemId");

            //封装参数
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("taskId", taskId);//任务id
            paramMap.put("operation", operation);//操作
            long currUserId = RequestContext.get().getCurrUserId();
            paramMap.put("currentPersonId", currUserId);//当前人
            paramMap.put("decisionItem", decisionItem);//决策项
            paramMap.put("curDecisionItem", curDecisionItem);//当前决策项
            paramMap.put("opinion", opinion);//批注
            paramMap.put("withdrawal", withdrawal);//批退原因
            if (StringUtils.isNotEmpty(withdrawalId)) {
                paramMap.put("withdrawalIdList", withdrawalIdList);//批退原因
            }
            paramMap.put("innerMsg", innerMsg);//内部消息
            paramMap.put("nodeItemId", nodeItemId);//退回环节
            paramMap.put("origin", ApproveOriginEnum.LIST.getValue());//审批来源

            //2.源业务单据
            String billId = taskDo.getString("billid");
            String billType = taskDo.getString("billtype.bindbill.number");
            DynamicObject billData = TaskApproveHelper.geSourceBillData(billType, billId);
            paramMap.put("billData", billData);
            //视图层
            paramMap.put("view", formView);
            paramMap.put("model", null);
            paramMap.put("subView", null);


            TaskApproveService TaskApproveService1 = new TaskApproveService();
            //3.调用审核
            Map<String, Object> resultMap = TaskApproveService1.taskApproveSubmit(paramMap);


            //4.判断结果
            String success = (String) resultMap.get("success");
            // A success value that is neither "true" nor "false", such as null, counts nothing and
            // the loop moves on to the next task.
            if ("false".equals(success)) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                // An empty or WARN message type shows a tip. A type matching none of these
                // branches shows nothing, but the loop still stops.
                if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    formView.showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    formView.showErrorNotification(msg);
                } else if (MsgTypeEnum.POP.getValue().equals(msgType)) {
                    String errorInfo = ResManager.loadKDString("审核出错", "TaskApproveFormPlugin_14", "ssc-task-formplugin", new Object[0]);
                    formView.showMessage(errorInfo, msg, MessageTypes.Default);
                }
                return totalSuccessCount;
            }
            if ("true".equals(success)) {
                //5.调用成功后执行
                afterApproveSuccess(taskId, operation, withdrawalId);
                totalSuccessCount++;
            }
        }
        return totalSuccessCount;
    }

    /**
     * 审批成功后操作：
     * 1：处理“工单核查点处理信息表”中的工单生成状态。
     * 2：工单工作流中设置批量批退原因
     * 3：工单扣分处理
     */
    private void afterApproveSuccess(Long taskId, String operation, String withdrawalId) {
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        //1：处理“工单核查点处理信息表”中的工单生成状态。
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, null, operation);

        //预处理变量
        HashMap<String, String> creditMap = new HashMap<>();
        // creditMap carries the JSON reason ids to both the workflow variable and the score
        // deduction.
        creditMap.put("withdrawalids", withdrawalId);
        String barKey = "";
        // Maps the operation code back to the key the loop mapped from: "1" is bar_pass and "2" is
        // bd_nopass.
        if ("1".equals(operation)) {
            barKey = "bar_pass";
        } else if ("2".equals(operation)) {
            barKey = "bd_nopass";
        }
        //2：工单工作流中设置批量批退原因
        TaskApproveHelper.creditSetWfVariable(barKey, creditMap, taskId);
        //3：工单扣分处理
        TaskApproveSuccessHelper.creditSubScore(operation, taskHistoryDo, creditMap);
    }


    //按应用筛选共享中心：人力应用只保留人力共享中心，否则排除人力共享中心
    private void filterSscBySscTpe(ArrayList<String> sscIdList, HashSet<Long> sscIdLong) {
        String appId = getView().getFormShowParameter().getAppId();
        String cusAppId = (String) this.getView().getFormShowParameter().getCustomParam("cusAppId");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        for (String item : sscIdList) {
            // Throws NumberFormatException for a non-numeric id string.
            Long sscId = Long.valueOf(item);
            String sscType = DutyManageDataHelper.getSSCType(sscId);
            // The HSTC app keeps only HR shared centers, and every other app keeps only non-HR
            // ones. Results are added to the caller's set, which is not cleared first.
            if (AppTypeEnum.HSTC.getValue().equals(appId)) {
                if (SSCTypeEnum.HR.getValue().equals(sscType)) {
                    sscIdLong.add(sscId);
                }
            } else {
                if (!SSCTypeEnum.HR.getValue().equals(sscType)) {
                    sscIdLong.add(sscId);
                }
            }
        }
    }


    private void setImageButton() {
        String poolType = (String) getPageCache().get("pooltype");

        boolean displayImage = imageDisplayCtrl();

        // The completed pool shows the check variant of the image button, and the other pools show
        // viewphoto. Both are hidden when images are not to be displayed.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            if (displayImage) {
                getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphoto"});
                getView().setVisible(Boolean.TRUE, new String[]{"mytask_viewphotocheck"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphoto", "mytask_viewphotocheck"});
            }
        } else {
            if (displayImage) {
                getView().setVisible(Boolean.TRUE, new String[]{"mytask_viewphoto"});
                getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphotocheck"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphoto", "mytask_viewphotocheck"});
            }
        }
    }

    private void setImageButtonForCheck() {

        boolean displayImage = imageDisplayCtrl();

        // Always uses the check variant whenever images are displayed.
        if (displayImage) {
            getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphoto"});
            getView().setVisible(Boolean.TRUE, new String[]{"mytask_viewphotocheck"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphoto", "mytask_viewphotocheck"});
        }
    }

    /*图片显示控制*/
    private boolean imageDisplayCtrl() {
        String sscIdStr = getView().getPageCache().get("sscid.id");
        Long sscId = null;
        // With no cached shared center, null is passed to the image check after a log line.
        if (StringUtils.isNotEmpty(sscIdStr)) {
            sscId = Long.valueOf(sscIdStr);
        } else {
            log.info("imageDisplayCtrl()：当前共享任务中心id为空");
        }
        String billTypeJson = getView().getPageCache().get("billTypeJson");
        List<Long> billTypeIdList = new ArrayList<>();
        // With no cached bill type JSON, an empty list is passed.
        if (StringUtils.isNotEmpty(billTypeJson)) {
            billTypeIdList = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(billTypeJson, List.class);
        }

        return SscImageServiceUtil.imageDisplayCtrl(sscId, billTypeIdList);
    }
}
