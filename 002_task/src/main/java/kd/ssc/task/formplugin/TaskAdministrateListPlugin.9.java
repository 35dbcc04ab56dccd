package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.approveRebuild.AppTypeEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;
import kd.ssc.task.approveRebuild.TaskApproveService;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.delete.util.DeleteTaskUtil;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.image.SscImageServiceUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 任务管理列表界面插件
 */
@SuppressWarnings("Duplicates")
public class TaskAdministrateListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener{

    private static final Log log = LogFactory.getLog(TaskAdministrateListPlugin.class);

    /**
     * This map is static, so all plugin instances share it. An operation key with no entry gives a
     * null permission id to checkPermission.
     */
    private static Map<String, String> permissionMap = new HashMap<>(32);

    private void openDisRuleQueryf7(String taskid) {
        ListShowParameter para = new ListShowParameter();
        ListFilterParameter filterParameter = new ListFilterParameter();
        para.setLookUp(true);
        para.setBillFormId("task_disrule_query");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        para.setShowTitle(false);
        para.setHasRight(true);
        para.setShowFilter(true);
        // Restricts the rule list to the current shared center. The cached sscid must be numeric.
        filterParameter.setFilter(new QFilter("ssccenter", "=", Long.valueOf(this.getPageCache().get("sscid"))));
        para.setListFilterParameter(filterParameter);
        para.setCustomParam("taskid", taskid);
        para.setCloseCallBack(new CloseCallBack(this, "disrule_match"));
        para.setIsolationOrg(false); // 不做组织隔离。
        this.getView().showForm(para);
    }

    /**
     * 打开分配规则匹配结果界面
     * @param selectedRows 选中的记录集合
     * @param returnDatas 选中的单据量表集合（只有一条）
     */
    private void openDisRuleMatchResult(ListSelectedRowCollection selectedRows,
                                        ListSelectedRowCollection returnDatas) {
        // Only the first selected task and the first returned rule are used, so both collections
        // must be non-empty.
        String taskid = selectedRows.get(0).getPrimaryKeyValue().toString();
        String disRuleQueryId = returnDatas.get(0).getPrimaryKeyValue().toString();
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("task_disrule_match");
        showParam.setCustomParam("taskid", taskid);
        showParam.setCustomParam("disrulequeryid", disRuleQueryId);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParam);
    }

    /**
     * 校验当前用户在当前共享中心下是否有该操作的权限
     */
    private boolean permission(String operationKey, String fromNumber) {
        String appId = this.getView().getFormShowParameter().getAppId();
        String cusAppId = (String) this.getView().getFormShowParameter().getCustomParam("cusAppId");
        // A non-empty cusAppId custom parameter replaces the form's app id. filterSscBySscTpe
        // applies the same rule.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // The page cache must already hold sscid as a decimal number, or parseLong throws.
        Long sscId = Long.parseLong(getPageCacheByKey("sscid"));
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, fromNumber, permissionId);
        // Only a result of exactly 1 grants the operation. Every other value denies it.
        if (result == 1) {
            return true;
        }
        return false;
    }

    /**
     * 批量删除任务，返回删除成功的任务
     */
    private List<DynamicObject> batchDeleteTasks(List<Long> taskids) {
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "id,billid,billtype,billnumber,billNo",
                new QFilter("id", "in", taskids).toArray());
        // Rows are read before deleting so the returned objects still carry their bill fields. If
        // no id matches a row, nothing is deleted and an empty list is returned.
        if (tasks != null && !tasks.isEmpty()) {
            Long[] successDeleteTaskIds = DeleteTaskUtil.deleteTasks(taskids.toArray(new Long[0]),
                    RequestContext.get().getCurrUserId());
            // Only rows whose id is in the success array are returned. For example, with 3 ids
            // requested and 2 deleted, the result has 2 rows.
            List<DynamicObject> rtnDyos = tasks.stream()
                    .filter(dyo -> Arrays.asList(successDeleteTaskIds).contains(dyo.getLong("id")))
                    .collect(Collectors.toList());
            Long sscId = Long.parseLong(getPageCacheByKey("sscid"));
            List<Long> taskIdList = Arrays.asList(successDeleteTaskIds);
            // The sync event lists only the ids that were actually deleted.
            SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.DELETE, sscId, taskIdList);
            return rtnDyos;
        }
        return new ArrayList<>();
    }

    /**
     * 删除单个任务，成功后通知人员变更并同步数据
     */
    private boolean deleteTask(long taskId) throws Exception {
        QFilter idFilter = new QFilter("id", "=", taskId);
        String selectFields = "id, sscid, billlongid, billtype.bindbill.number, personid.id, pooltype, state, source, sourcetype, tasktypeid.qualityjudge";
        // The task is read before deletion so the person-change notice still has its person and
        // pool fields.
        DynamicObject taskInfoDo = QueryServiceHelper.queryOne("task_task", selectFields, new QFilter[]{idFilter});
        boolean success = DeleteTaskUtil.deleteSingleTask(taskId, RequestContext.get().getCurrUserId());
        if (success) {
            SscEventDistributor.personChangeNotify(taskInfoDo, PersonChangeTypeEnum.DELETE);
            Long sscId = Long.parseLong(getPageCacheByKey("sscid"));
            SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.DELETE, sscId, Long.valueOf(taskId));
        }
        return success;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "task_administrate",
                e.getFormShowParameter().getAppId());
        String source = "TaskBusinessManageIndexPlugin";
        Object sources = e.getFormShowParameter().getCustomParams().get("sources");
        // A missing sscid becomes the text "null", and NumberUtils.toLong turns that, or any
        // non-numeric value, into 0. A value of 0 skips the per-center check below, so only a
        // positive id is validated.
        long sscIdParam = NumberUtils.toLong(e.getFormShowParameter().getCustomParams().get("sscid") + "", 0L);
        // 从业务管理首页进入时，校验传入的共享中心是否有权限
        boolean noPermSscIdParam = source.equals(sources) && sscIdParam > 0L && !allPermSSC.contains(sscIdParam);
        // Opening is refused when the user has no permitted center for this menu.
        if (allPermSSC.size() == 0 || noPermSscIdParam) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("\u65e0\u5f53\u524d\u83dc\u5355\u6743\u9650\u3002",
                    "TaskAdministrateListPlugin_85", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 根据ssc类型和池类型控制查看凭证按钮是否显示
     */
    private void hideVoucherBtn() {
        String sscid = this.getPageCache().get("sscid");
        String pooltype = getPageCachePooltype();
        // Because && binds tighter than ||, the button is hidden when any one of three things
        // holds: the cached sscid is non-empty and VoucherUtil.notFISscType is true for it, the
        // pool type is neither PROCESSING nor COMPLETE, or the entity is task_administratemain.
        // For example, a FI-type center with pool PROCESSING on another entity shows the button.
        if (StringUtils.isNotEmpty(sscid) && VoucherUtil.notFISscType(sscid) || !TaskPoolTypeEnum.PROCESSING.getValue()
                .equals(pooltype) && !TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)
                || this.getView().getEntityId().equals("task_administratemain")) {
            this.getView().setVisible(Boolean.FALSE, "admin_checkvoucher");
        } else {
            this.getView().setVisible(Boolean.TRUE, "admin_checkvoucher");
        }
    }

    /**
     * 根据分配结果给出提示
     */
    private void showTipNotificationByAssign(String jsonString) {
        if (StringUtils.isNotEmpty(jsonString)) {
            Map<String, Object> returnDataMap = (Map<String, Object>) JSON.parseObject(jsonString, Map.class);
            // The JSON must carry totalTaskCount. totalSuccessCount is read only when
            // totalTaskCount is 1.
            Integer totalTaskCount = (Integer) returnDataMap.get("totalTaskCount");
            Integer totalSuccessCount = (Integer) returnDataMap.get("totalSuccessCount");
            String digest = (String) returnDataMap.get("digest");
            String errorMsg = (String) returnDataMap.get("errorMsg");
            if (totalTaskCount.intValue() == 1) {
                if (totalSuccessCount.intValue() == 0) {
                    if (StringUtils.isEmpty(errorMsg)) {
                        errorMsg = ResManager.loadKDString("\u4efb\u52a1\u5206\u914d\u5931\u8d25\u3002",
                                "TaskAdministrateListPlugin_102", "ssc-task-formplugin", new Object[0]);
                    }
                    this.getView().showTipNotification(errorMsg);
                } else {
                    String successMsg = ResManager.loadKDString("\u4efb\u52a1\u5206\u914d\u6210\u529f\u3002",
                            "TaskAdministrateListPlugin_38", "ssc-task-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(successMsg);
                }
            } else {
                // With more than one task, the summary goes into a message box with the digest as
                // its title instead of a notification.
                this.getView().showMessage(digest, errorMsg, MessageTypes.Default);
            }
        }
    }

    /**
     * 批量事后审批
     * @param pkIds 待审批的任务id
     * @param opinion 文本框中的内容
     * @param innerMsg 审批意见页签中的内容
     * @return 审批成功的任务数
     */
    public int  getTaskAndApprevalNew(List<Long> pkIds, String opinion, String innerMsg){
    	int totalSuccessCount = 0;
         for (Long taskId : pkIds){
             DynamicObject taskDo = TaskApproveHelper.getTaskDo(taskId);
             // 用来判断是否是退回（审批不通过）或通过
             String operation = "2";
             String decisionItem = "2";
             Map<String, Object> paramMap = new HashMap<>();
             paramMap.put("taskId", taskId);
             paramMap.put("operation", operation);
             // 当前审批人
             long currUserId = RequestContext.get().getCurrUserId();
             paramMap.put("currentPersonId", currUserId);
             paramMap.put("decisionItem", decisionItem);
             paramMap.put("opinion", opinion);
             paramMap.put("innerMsg", innerMsg);
             paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
             //通过单据类型动态获取到源单据
             String billId = taskDo.getString("billid");
             String billType = taskDo.getString("billtype.bindbill.number");
             DynamicObject billData = TaskApproveHelper.geSourceBillData(billType, billId);
             paramMap.put("billData", billData);
             paramMap.put("view", this.getView());
             // The call comes from the list with origin LIST, so no model or sub-view is passed.
             paramMap.put("model", null);
             paramMap.put("subView", null);
             TaskApproveService TaskApproveService1 = new TaskApproveService();
             Map<String, Object> resultMap = TaskApproveService1.taskApproveSubmit(paramMap);
             String success = (String) resultMap.get("success");
             if("false".equals(success)){
				String msg = (String) resultMap.get("msg");
				String msgType = (String) resultMap.get("msgType");
				if(StringUtils.isEmpty(msgType)||MsgTypeEnum.WARN.getValue().equals(msgType)){
					this.getView().showTipNotification(msg);
				} else if(MsgTypeEnum.ERROR.getValue().equals(msgType)){
					this.getView().showErrorNotification(msg);
				} else if(MsgTypeEnum.POP.getValue().equals(msgType)){
					String errorInfo = ResManager.loadKDString("\u5ba1\u6838\u51fa\u9519", "TaskApproveFormPlugin_14", "ssc-task-formplugin", new Object[0]);
					this.getView().showMessage(errorInfo, msg, MessageTypes.Default);
				}
				// Stops at the first failed task. Later ids are never submitted, and the count
				// covers only tasks before the failure. For example, with 5 ids where the third
				// fails, the method returns 2 and tasks 4 and 5 are untouched.
				break;
             }else if("true".equals(success)) {
					this.afterApproveSuccess(taskId, operation, null);
					totalSuccessCount++;
            }
         }

        return totalSuccessCount;
    }

    /**
     * 批量事后审批 审批成功后的后续处理
     *
     * @param taskId 任务单据id
     * @param operation 判断是否是退回（审批不通过）、通过、提交
     * @param withdrawalId 提单后返回的提单id
     */
    private void afterApproveSuccess(Long taskId, String operation, String withdrawalId) {
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, null, operation);
        HashMap<String, String> creditMap = new HashMap<>();
        // withdrawalId may be null. It is stored as a null value under "withdrawalids".
        creditMap.put("withdrawalids", withdrawalId);
        String param = "";
        // Operation "1" gives "bar_pass" and "2" gives "bd_nopass". Any other value leaves the
        // variable name empty.
        if ("1".equals(operation)){
            param = "bar_pass";
        } else if ("2".equals(operation)) {
            param = "bd_nopass";
        }
        TaskApproveHelper.creditSetWfVariable(param, creditMap, taskId);
        TaskApproveSuccessHelper.creditSubScore(operation, taskHistoryDo, creditMap);
    }

    /**
     * 根据任务类型，对ssc是否显示进行过滤
     *
     * @param sscIdList 要过滤的ssc
     * @param sscIdLong 过滤后的ssc
     */
    private void filterSscBySscTpe(ArrayList<String> sscIdList,
                                   HashSet<Long> sscIdLong) {
        String appId = getView().getFormShowParameter().getAppId();
        String cusAppId = (String) getView().getFormShowParameter().getCustomParam("cusAppId");
        if (StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        for (String item : sscIdList) {
            // Each item must be numeric, or Long.valueOf throws.
            Long sscId = Long.valueOf(item);
            String sscType = DutyManageDataHelper.getSSCType(sscId);
            // For the HSTC app, only HR-type centers are kept. Every other app keeps all centers
            // that are not HR type, including ones whose type lookup gives null. Results are added
            // to the caller's set without clearing it.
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


    /**
     * 根据ssc类型和池类型来控制影像是否显示
     */
    private void setImageButton() {
        String poolType = getPageCachePooltype();
        // The to-upload-image pool always hides the image button, whatever imageDisplayCtrl would
        // return.
        if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(poolType)) {
            this.getView().setVisible(Boolean.FALSE, "admin_viewphoto");
        } else {
            boolean displayImage = imageDisplayCtrl();
            if (displayImage) {
                this.getView().setVisible(Boolean.TRUE, "admin_viewphoto");
            } else {
                this.getView().setVisible(Boolean.FALSE, "admin_viewphoto");
            }
        }
    }

    /**
     * 根据池类型控制是否显示批量删除按钮
     */
    private void setDeleteButton() {
        String poolType = getPageCachePooltype();
        // Batch delete is hidden only in the complete pool.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            this.getView().setVisible(Boolean.FALSE, "admin_delete");
        } else {
            this.getView().setVisible(Boolean.TRUE, "admin_delete");
        }
    }

    /**
     * 任务中心维护菜单按钮显示管理
     */
    private void setAdminMainButton() {
        if (this.getView().getEntityId().equals("task_administratemain")) {
            String sscId = this.getPageCache().get("sscid");
            // Requires sscid in the page cache. Only a FI-type center shows the identify button.
            String sscType = DutyManageDataHelper.getSSCType(Long.parseLong(sscId));
            if(SSCTypeEnum.FI.getValue().equals(sscType)){
                this.getView().setVisible(Boolean.TRUE, "identifyinginvoice"); //识别按钮
            }else{
                this.getView().setVisible(Boolean.FALSE, "identifyinginvoice"); //识别按钮
            }
            // These buttons are shown only on task_administratemain. On other entities their
            // visibility is left as is.
            this.getView().setVisible(Boolean.TRUE, "maintenance","removemutexcache"); //自动维护、清除缓存
        }
    }

    /**
     * 根据ssc类型和单据类型来控制影像(查看票据)是否显示
     */
    private boolean imageDisplayCtrl() {
        String sscIdStr = getPageCache().get("sscid");
        // sscId stays null when the cache has no sscid and is passed on as null after logging.
        Long sscId = null;
        if (StringUtils.isNotEmpty(sscIdStr)) {
            sscId = Long.valueOf(sscIdStr);
        } else {
            log.info("imageDisplayCtrl()\uff1a\u5f53\u524d\u5171\u4eab\u4efb\u52a1\u4e2d\u5fc3id\u4e3a\u7a7a");
        }

        String billTypeJson = getPageCache().get("billTypeJson");
        // Without billTypeJson, an empty list is passed to the image check.
        List<Long> billTypeIdList = new ArrayList<>();
        if (StringUtils.isNotEmpty(billTypeJson)) {
            billTypeIdList = (List<Long>) SerializationUtils.fromJsonString(billTypeJson, List.class);
        }
        return SscImageServiceUtil.imageDisplayCtrl(sscId, billTypeIdList);
    }
}
