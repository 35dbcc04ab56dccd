package kd.ssc.task.backup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.VoucherBtnEnum;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * 暂存的任务审批插件
 *
 */
public class BackUpTaskApproveFormPlugin extends AbstractFormPlugin
        implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log log = LogFactory.getLog(BackUpTaskApproveFormPlugin.class);

    /**
     * 取消退扫
     */
    private void cancelRescan() {
        Long taskId = getCacheTaskIDLong();
        String state = getSelectRowDataState();
        if (!TaskStateEnum.RESCAN.getValue().equals(state)) {
            getView().showTipNotification(
                    ResManager.loadKDString("只有退扫状态的任务可取消退扫。", "TaskApprevalPlugin_12", "ssc-task-formplugin"));
            return;
        }
        String billid = (String) this.getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18", "ssc-task-formplugin"));
            return;
        }
        // The bill operation must succeed before the image service is called. If it fails, nothing
        // below runs.
        boolean billOprSuccess = billOprByBeforeTask("6");
        if (!billOprSuccess) {
            return;
        }
        // A single space is recorded as the opinion, not the opinion field.
        String opinion = " ";
        String innermsg = (String) getModel().getValue("innermsg");
        try {
            String imageNumber = imageInfoInside.getImageNo();
            log.info("调用取消退扫接口参数--imagenumber：" + imageNumber + "\tbillid:" + billid);
            // The image service call comes first. If it throws, no state change, account update or
            // task update is written.
            SscImageServiceHelper.cancelrescan(imageNumber, billid, "20");
            this.insertStateChange(opinion, null, "20");
            SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "2");
            this.updateTaskMsg(opinion, innermsg, "20");
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, this.getModel(), "6");
            this.getModel().setValue("operationgroupfield", "1");
            saveApproveop();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("取消退扫成功", "TaskApprevalPlugin_15", "ssc-task-formplugin"));
            // The new state must be in the page cache first, because setApproveInfoVisible reads
            // it back from there.
            this.getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            setApproveInfoVisible(this.getPageCache().get("state"), this.getPageCache().get("pooltype"), this.getView(),
                    this.getModel(), true);
            // The voucher buttons are enabled again once the task is back to pending review.
            List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                    VoucherBtnEnum.CHECK_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                    VoucherBtnEnum.DELETE_VOUCHER.getValue());
            this.getView().setEnable(Boolean.TRUE, allShow.toArray(new String[0]));
            this.getView().updateView("flexpanelap");
        } catch (Exception e) {
            log.error("取消退扫出错：" + e.getMessage(), e);
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("取消退扫出错：%s", "TaskApprevalPlugin_16", "ssc-task-formplugin"),
                            e.getMessage()));
        }
    }

    /**
     * 退扫
     */
    private boolean rescan() {
        String state = getSelectRowDataState();
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。", "TaskApprevalPlugin_17",
                            "ssc-task-formplugin"));
            return false;
        }
        String billid = (String) this.getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18", "ssc-task-formplugin"));
            return false;
        }
        String opinion = (String) getModel().getValue("opinion");
        String innermsg = (String) getModel().getValue("innermsg");  //审批信息
        String rescanOpinion = (String) getModel().getValue("rescanopinion");
        // When no approval opinion was entered, the rescan opinion is used for the task record.
        if (opinion.isEmpty()) {
            opinion = rescanOpinion;
        }
        try {
            // Only image states "2" and "4" can be rescanned. Any other state, including null, is
            // refused.
            if (!"2".equals(imageInfoInside.getImageState()) && !"4".equals(imageInfoInside.getImageState())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("单据无影像，请先上传影像。", "TaskApprevalPlugin_20", "ssc-task-formplugin"));
                return false;
            }
            // The bill operation runs after all checks and before any image call, so a failure
            // leaves the image untouched.
            boolean billOprSuccess = billOprByBeforeTask("4");
            if (!billOprSuccess) {
                return false;
            }
            log.info("调用退回重扫接口参数：\tbillid:" + billid);
            // The image service and the state change get the rescan opinion. The task record below
            // gets the approval opinion, which may differ.
            SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, rescanOpinion);
            this.insertStateChange(rescanOpinion, null, "5");
            SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");  //退扫
            SscImageServiceUtil.updateImageScanIntoRescan(imageInfoInside.getImageNo());   //退扫

            // The form is saved before the task record is updated, and the view is closed only
            // once both are done.
            doSave(false);
            updateTaskMsg(opinion, innermsg, "5");                        // 更新任务记录
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("退回重扫成功", "TaskApprevalPlugin_21", "ssc-task-formplugin"));
            this.getView().close();
            return true;
        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            this.getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("退扫出错。出错原因：“%s”。", "TaskApprevalPlugin_22", "ssc-task-formplugin"),
                            e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
            return false;
        }
    }

    /**
     * 退扫+退回
     */
    private boolean returnboth() {
        String state = getSelectRowDataState();
        // Unlike rescan(), a missing or unusable image does not stop this operation. It only turns
        // off the rescan half, and the return still goes ahead.
        boolean isCanRescan = true;
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。", "TaskApprevalPlugin_17",
                            "ssc-task-formplugin"));
            return false;
        }
        String billid = (String) this.getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            log.info("无影像记录" + billid);
            isCanRescan = false;
        }

        String opinion = (String) getModel().getValue("opinion");
        String innermsg = (String) getModel().getValue("innermsg");
        if (opinion.isEmpty()) {
            opinion = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin");
        }
        if (innermsg.isEmpty()) {
            innermsg = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin");
        }
        try {
            // The isCanRescan check comes first so that the image state is never read when no
            // image record was found.
            if (isCanRescan && !("2".equals(imageInfoInside.getImageState()) || "4".equals(imageInfoInside.getImageState()))) {
                log.info("单据无影像，请先上传影像" + billid);
                isCanRescan = false;
            }
            log.info("调用退回重扫接口参数:" + billid);

            // The check point data is saved before the branch below, so both paths store it. A
            // missing or non-numeric cached taskid throws here and ends in the error notification.
            String taskId = (String) this.getPageCache().get("taskid");
            List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
            //获取节点下的决策项按钮
            List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bar_repulse_mytask", taskIds);

            //  保存节点 审核点采集数据
            ArtiCheckPointUtil.saveArtiCheckPointInfo(null, this.getPageCache().get("taskid"), this.getModel(), null, false, null, null);
            // With no decision items, the rescan and the no-pass handling run here directly.
            // Otherwise both are left to processDecisionItemData. hasDecision records which path
            // was taken.
            if (relationList == null || relationList.size() == 0) {
                this.getPageCache().put("hasDecision", null);
                if (isCanRescan) {
                    String returnReason = (String) getModel().getValue("withdrawal");
                    SscImageServiceHelper.rescan(imageInfoInside.getImageNo() , billid, returnReason);
                    this.insertStateChange(opinion, innermsg, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");      //退扫
                    updateTaskMsg(opinion, innermsg, "5");                        // 更新任务记录
                }
                ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils
                        .fromJsonStringToList(this.getPageCache().get("withdrawal"), Long.class);
                if (isEmbedBill()) {
                    this.embedBillNoPassHandle(withdrawals);
                } else {
                    // 0 is passed as the decision item id because there is no decision item on
                    // this path.
                    this.nextBillNoPassHandle(0, withdrawals);
                }
            } else {
                // Inside this call the rescan runs only when the cached decision item is "4".
                processDecisionItemData("bd_nopass", isCanRescan);
                this.getPageCache().put("hasDecision", "true");
            }
            return true;
        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            this.getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("退扫出错。出错原因：“%s”。", "TaskApprevalPlugin_22", "ssc-task-formplugin"),
                            e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
            return false;
        }

    }

    private void processDecisionItemData(String operationKey, boolean isCanRescan) {

        String billid = (String) this.getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);

        long itemId = getModel().getDataEntity().getLong("curdecisionitem_id");
        String opinion = (String) getModel().getValue("opinion");//审批意见
        String innermsg = (String) getModel().getValue("innermsg"); //审批信息

        String decisionitem = (String) this.getPageCache().get("decisionitem"); //决策项编号
        //退扫单据数据
        String returnReason = (String) getModel().getValue("withdrawal");
        ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(this.getPageCache().get("withdrawal"),
                Long.class);

        // The current decision item id is cached as a string for later steps that read
        // ssc_decisionitem_id.
        getPageCache().put("ssc_decisionitem_id", String.valueOf(itemId));
        if ("bd_nopass".equalsIgnoreCase(operationKey)) {
            //判断是否退扫
            if ("4".equals(decisionitem) && isCanRescan) {
                try {
                    if (imageInfoInside == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18", "ssc-task-formplugin"));
                        return;
                    }
                    String imageNumber = imageInfoInside.getImageNo();
                    SscImageServiceHelper.rescan(imageNumber, billid, returnReason);//要影像编号
                    this.insertStateChange(opinion, innermsg, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");       //退扫
                    updateTaskMsg(opinion, innermsg, "5");                        // 更新任务记录
                } catch (Exception e) {
                    log.error("退扫出错：" + e.getMessage(), e);
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("退扫出错。出错原因：“%s”。", "TaskApprevalPlugin_22", "ssc-task-formplugin"),
                            e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
                    return;
                }
            }
            if (isEmbedBill()) {
                this.embedBillNoPassHandle(withdrawals);
            } else {
                this.nextBillNoPassHandle(itemId, withdrawals);
            }
        }
    }

    /**
     * 暂挂
     */
    private boolean pendBillData() {
        List<Long> selectedRowIds = this.getSelectedRowIDs();
        String state = getSelectRowDataState();
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。", "TaskApprevalPlugin_23",
                            "ssc-task-formplugin"));
            // Only the state check marks submitResult as failed.
            this.getView().getPageCache().put("submitResult", "false");
            return false;
        }
        boolean billOprSuccess = this.billOprByBeforeTask("3");
        if (!billOprSuccess) {
            return false;
        }
        // true selects the pause (suspend) handling, not cancel.
        this.processPauseOrCancel(selectedRowIds, true);
        doSave(false);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "ssc-task-formplugin"));
        this.getView().close();
        return true;
    }

    /**
     * 获取选中行ID集合
     */
    private List<Long> getSelectedRowIDs() {
        // The list always holds exactly one id, the cached task id.
        List<Long> selectedRowIds = new ArrayList<Long>();
        long taskId = this.getCacheTaskIDLong();
        selectedRowIds.add(taskId);
        return selectedRowIds;
    }

    /**
     * 获取缓存中任务ID
     */
    private long getCacheTaskIDLong() {

        String taskID = (String) this.getPageCache().get("taskid");

        // Throws NumberFormatException when taskid is missing from the page cache or is not
        // numeric.
        return Long.parseLong(taskID);

    }

    /**
     * 获取选中行的state
     */
    private String getSelectRowDataState() {
        long taskId = this.getCacheTaskIDLong();
        // Only the listed fields are loaded. The state is read fresh from the database, not from
        // the page cache.
        DynamicObject curTask = BusinessDataServiceHelper.loadSingle(taskId, "task_task",
                "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid");
        String state = curTask.getString("state");
        return state;
    }

    /**
     * 修复数据
     */
    private void fixData() {
        // Embedded bills are refused before any data is gathered.
        if (isEmbedBill()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("嵌入单据暂不支持修复数据。", "TaskApproveFormPlugin_8", "ssc-task-formplugin"));
            return;
        }
        IFormView subView = getSubViewByPageCachePgID();
        Map<String, String> map = new HashMap<String, String>();
        map.put("billtypeid", this.getPageCache().get("billtypeid"));
        map.put("billTypeKey", this.getPageCache().get("metadatatType"));
        map.put("billid", this.getPageCache().get("billID"));
        map.put("taskID", this.getPageCache().get("taskid"));
        map.put("opinion", (String) getModel().getValue("opinion"));
        // The fixdata flag marks this pass-state update as a data fix and not a normal approval.
        map.put("fixdata", "true");
        map.put("erpNumber", this.getErpNumberAndCacheBindNum());
        String personid = this.getPageCache().get("personid") == null
                ? (String) this.getView().getFormShowParameter().getCustomParam("state")
                : this.getPageCache().get("personid");
        map.put("personid", personid);
        map.put("state", (String) this.getView().getFormShowParameter().getCustomParam("state"));
        // Throws NullPointerException when the show parameter has no tasktypeid.
        map.put("tasktypeid", this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        DynamicObject billData = this.getSubViewBilldata();
        TaskApprevalUtil.updateStateAndRecord("bar_pass", billData, map, this.getView(), this.getModel(), subView);
    }

    /**
     * 显示任务传阅页面
     */
    private void showCirculationPage() {
        HashMap<String, Object> customParams = new HashMap<String, Object>();
        // The circulation form is keyed by assignId, not taskid. A missing or non-numeric assignId
        // throws NumberFormatException.
        customParams.put("taskid", Long.parseLong(this.getPageCache().get("assignId")));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");
        para.setCaption(
                ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4", "ssc-task-formplugin"));
        para.setCustomParams(customParams);
        // The callback key "showCirculationPage" is the name the close event reports when this
        // form closes.
        para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));
        this.getView().showForm(para);
    }

    /**
     * 操作前校验是否已录入审批意见
     *
     * @param key 操作类型
     * @return true通过，false不通过
     */
    private boolean autoPressMsgCheck(String key) {
        // Matching is a substring test on this comma-joined list, so any key found inside it, even
        // a partial one such as "bar_re", requires an opinion. A null key throws
        // NullPointerException.
        if ("bar_pass,bd_nopass,bar_repulse,bar_pending,bar_return,bar_returnboth".indexOf(key) > -1) {
            String opinion = (String) getModel().getValue("opinion");
            // An opinion of only whitespace counts as missing.
            if (opinion == null || opinion.trim().length() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请录入审批意见。", "TaskApprevalPlugin_24", "ssc-task-formplugin"));
                return false;
            }
        }
        return true;
    }
}
