package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.VoucherBtnEnum;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * Approval form plugin for shared-service tasks: rescan, cancel rescan, return, pend and data fix
 * for the task whose id is held in the page cache under "taskid".
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener,
        AfterF7SelectListener, TabSelectListener {
    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    /**
     * Loads only the approveop field of the cached task and stores the current operationgroupfield
     * value there, so callers set that field first.
     */
    private void saveApproveop() {
        QFilter toDisfilter = new QFilter("id", "=", Long.parseLong(getPageCache().get("taskid")));
        DynamicObject taskObjs = BusinessDataServiceHelper.loadSingle("task_task", "approveop",
                        new QFilter[]{toDisfilter});
        taskObjs.set("approveop", getModel().getValue("operationgroupfield"));
        SaveServiceHelper.save(new DynamicObject[]{taskObjs});
    }

    /**
     * Reverts a rescan: only a task stored in RESCAN state with an image mapping record gets past
     * the checks.
     */
    private void cancelRescan() {
        Long taskId = getCacheTaskIDLong();
        String state = getSelectRowDataState();
        if (!TaskStateEnum.RESCAN.getValue().equals(state)) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只有退扫状态的任务可取消退扫。",
                            "TaskApprevalPlugin_12", "ssc-task-formplugin", new Object[0]));
            return;
        }

        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            getView()
                    .showTipNotification(ResManager.loadKDString("单据无影像映射记录。",
                            "TaskApprevalPlugin_18", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // The bill-side operation runs before any image call, so a refusal here leaves the image
        // service and task untouched.
        boolean billOprSuccess = billOprByBeforeTask("6");
        if (!billOprSuccess) {
            return;
        }
        // A single space stands in as the opinion, since this action takes no user opinion.
        String opinion = " ";
        String innermsg = (String) getModel().getValue("innermsg");

        try {
            String imageNumber = imageInfoInside.getImageNo();

            log.info("调用取消退扫接口参数--imagenumber：" + imageNumber + "\tbillid:" + billid);
            SscImageServiceHelper.cancelrescan(imageNumber, billid, "20");
            insertStateChange(opinion, null, "20");
            SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "2");
            updateTaskMsg(opinion, innermsg, "20");
            // 保存审批观察点信息
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, getCurAssistModelByPgCache(), "6");
            // Set before saveApproveop, which persists exactly this field value.
            getModel().setValue("operationgroupfield", "1");
            saveApproveop();
            getView()
                    .showSuccessNotification(ResManager.loadKDString("取消退扫成功", "TaskApprevalPlugin_15",
                            "ssc-task-formplugin", new Object[0]));
            // The cached state must be updated first because setApproveInfoVisible reads it back
            // from the cache.
            getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            setApproveInfoVisible(getPageCache().get("state"), getPageCache().get("pooltype"), getView(), getModel(),
                    true);
            // The voucher buttons are enabled again once the task is back to pending audit.
            List<String> allShow = Arrays.asList(new String[]{VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                    VoucherBtnEnum.CHECK_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                    VoucherBtnEnum.DELETE_VOUCHER.getValue()});

            getView().setEnable(Boolean.TRUE, (String[]) allShow.toArray(new String[0]));
            getView().updateView("flexpanelap");
        } catch (Exception e) {
            log.error("取消退扫出错：" + e.getMessage(), e);
            getView()
                    .showTipNotification(String.format(
                            ResManager.loadKDString("取消退扫出错：%s", "TaskApprevalPlugin_16",
                                    "ssc-task-formplugin", new Object[0]),
                            new Object[]{e.getMessage()}));
        }
    }

    /**
     * Sends the bill back for rescan; returns true only when the image service call and follow-up
     * updates all succeed, after which the view is closed.
     */
    private boolean rescan() {
        String state = getSelectRowDataState();
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。",
                            "TaskApprevalPlugin_17", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        String billid = getPageCache().get("billID");

        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            getView()
                    .showTipNotification(ResManager.loadKDString("单据无影像映射记录。",
                            "TaskApprevalPlugin_18", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        String opinion = (String) getModel().getValue("opinion");
        String innermsg = (String) getModel().getValue("innermsg");
        String rescanOpinion = (String) getModel().getValue("rescanopinion");
        // An empty approval opinion falls back to the rescan opinion for the task message.
        if (opinion.isEmpty()) {
            opinion = rescanOpinion;
        }

        try {
            // Only image states "2" and "4" allow a rescan; any other state falls through to the
            // "upload images first" error.
            if ("2".equals(imageInfoInside.getImageState()) || "4".equals(imageInfoInside.getImageState())) {
                boolean billOprSuccess = billOprByBeforeTask("4");
                if (!billOprSuccess) {
                    return false;
                }
                log.info("调用退回重扫接口参数：\tbillid:" + billid);
                SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, rescanOpinion);
                insertStateChange(rescanOpinion, null, "5");
                SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");
                SscImageServiceUtil.updateImageScanIntoRescan(imageInfoInside.getImageNo());
                doSave(false);
                updateTaskMsg(opinion, innermsg, "5");
                getView()
                        .showSuccessNotification(ResManager.loadKDString("退回重扫成功", "TaskApprevalPlugin_21",
                                "ssc-task-formplugin", new Object[0]));
                getView().close();
                return true;
            }
            getView()
                    .showErrorNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                            "TaskApprevalPlugin_20", "ssc-task-formplugin", new Object[0]));

            return false;
        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            getView()
                    .showErrorNotification(String.format(
                            ResManager.loadKDString("退扫出错。出错原因：“%s”。",
                                    "TaskApprevalPlugin_22", "ssc-task-formplugin", new Object[0]),
                            new Object[]{e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)}));
        }
        return false;
    }

    /**
     * Return handling for both image and bill: unlike rescan, a missing image record or an
     * unsuitable image state does not stop the action, it only skips the image calls via
     * isCanRescan.
     */
    private boolean returnboth() {
        String state = getSelectRowDataState();
        boolean isCanRescan = true;
        if ((!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state))
                && (!TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state))) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。",
                            "TaskApprevalPlugin_17", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            log.info("无影像记录" + billid);
            isCanRescan = false;
        }

        // 意见
        String opinion = (String) getModel().getValue("opinion");
        // 内部意见
        String innermsg = (String) getModel().getValue("innermsg");
        // Blank opinion and inner message both default to the localized return text, so the state
        // change record always carries some text.
        if (opinion.isEmpty()) {
            opinion = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin",
                    new Object[0]);
        }
        if (innermsg.isEmpty()) {
            innermsg = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin",
                    new Object[0]);
        }
        try {
            if (isCanRescan) {
                if (("2".equals(imageInfoInside.getImageState())) || ("4".equals(imageInfoInside.getImageState()))) {
                } else {
                    log.info("单据无影像，请先上传影像" + billid);
                    isCanRescan = false;
                }
            }

            log.info("调用退回重扫接口参数:" + billid);
            String taskId = getPageCache().get("taskid");
            List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
            List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bar_repulse_mytask", taskIds);
            ArtiCheckPointUtil.saveArtiCheckPointInfo(null, getPageCache().get("taskid"), getModel(), null, false,
                    null, null);
            // When the task has decision items the no-pass flow goes through
            // processDecisionItemData, and hasDecision records which branch ran for later reads of
            // the page cache.
            if (relationList != null && relationList.size() != 0) {
                processDecisionItemData("bd_nopass", isCanRescan);
                getPageCache().put("hasDecision", "true");
            } else {
                getPageCache().put("hasDecision", null);
                if (isCanRescan) {
                    String returnReason = (String) getModel().getValue("withdrawal");
                    SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, returnReason);
                    insertStateChange(opinion, innermsg, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");
                    updateTaskMsg(opinion, innermsg, "5");
                }
                // The cached withdrawal list is a JSON array of ids; it is passed on to the
                // no-pass handlers unchanged.
                ArrayList<Long> withdrawals = (ArrayList) SerializationUtils
                        .fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);
                if (isEmbedBill()) {
                    embedBillNoPassHandle(withdrawals);
                } else {
                    // Zero is passed as the decision item id because this branch has no decision
                    // item.
                    nextBillNoPassHandle(0, withdrawals);
                }
            }
            return true;
        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            getView()
                    .showErrorNotification(String.format(
                            ResManager.loadKDString("退扫出错。出错原因：“%s”。",
                                    "TaskApprevalPlugin_22", "ssc-task-formplugin", new Object[0]),
                            new Object[]{e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)}));
            return false;
        }
    }

    /**
     * Applies a decision item outcome; only "bd_nopass" does anything. The image rescan happens
     * only when the cached decision item is "4" and the caller found a rescannable image.
     */
    private void processDecisionItemData(String operationKey, boolean isCanRescan) {
        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        long itemId = getModel().getDataEntity().getLong("curdecisionitem_id");

        String opinion = (String) getModel().getValue("opinion");
        String innermsg = (String) getModel().getValue("innermsg");
        String decisionitem = getPageCache().get("decisionitem");

        String returnReason = (String) getModel().getValue("withdrawal");
        ArrayList<Long> withdrawals = (ArrayList) SerializationUtils
                .fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);
        // Caches the current decision item id so later steps can read it from the page cache.
        getPageCache().put("ssc_decisionitem_id", String.valueOf(itemId));

        if ("bd_nopass".equalsIgnoreCase(operationKey)) {
            if (("4".equals(decisionitem)) && isCanRescan) {

                try {
                    if (imageInfoInside != null) {
                        String imageNumber = imageInfoInside.getImageNo();

                        SscImageServiceHelper.rescan(imageNumber, billid, returnReason);
                        insertStateChange(opinion, innermsg, "5");
                        SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
                        updateTaskMsg(opinion, innermsg, "5");
                    } else {
                        getView()
                                .showTipNotification(
                                        ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18",
                                                "ssc-task-formplugin", new Object[0]));
                        // Returning here, and in the catch below, skips the no-pass handling, so
                        // the bill is not moved on after a failed rescan.
                        return;
                    }
                } catch (Exception e) {
                    log.error("退扫出错：" + e.getMessage(), e);
                    getView()
                            .showErrorNotification(String.format(
                                    ResManager.loadKDString("退扫出错。出错原因：“%s”。",
                                            "TaskApprevalPlugin_22", "ssc-task-formplugin", new Object[0]),
                                    new Object[]{e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)}));
                    return;
                }
            }

            if (isEmbedBill()) {
                embedBillNoPassHandle(withdrawals);
            } else {
                nextBillNoPassHandle(itemId, withdrawals);
            }
        }
    }

    /**
     * Pends the task; submitResult is set to "false" only when the state check rejects it.
     */
    private boolean pendBillData() {
        List<Long> selectedRowIds = getSelectedRowIDs();
        String state = getSelectRowDataState();
        if ((!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state))
                && (!TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state))) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。",
                            "TaskApprevalPlugin_23", "ssc-task-formplugin", new Object[0]));
            getView().getPageCache().put("submitResult", "false");
            return false;
        }
        // As with rescan, the bill-side operation is checked before the task is paused.
        boolean billOprSuccess = billOprByBeforeTask("3");
        if (!billOprSuccess) {
            return false;
        }
        processPauseOrCancel(selectedRowIds, true);
        doSave(false);
        getView()
                .showSuccessNotification(
                        ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "ssc-task-formplugin",
                                new Object[0]));
        getView().close();
        return true;
    }

    /**
     * Always a one-element list holding the cached task id, so list-based helpers can be reused
     * for this single task.
     */
    private List<Long> getSelectedRowIDs() {
        List<Long> selectedRowIds = new ArrayList<>();
        long taskId = getCacheTaskIDLong();
        selectedRowIds.add(Long.valueOf(taskId));
        return selectedRowIds;
    }

    /**
     * Throws NumberFormatException if "taskid" is missing from the page cache or is not numeric.
     */
    private long getCacheTaskIDLong() {
        String taskID = getPageCache().get("taskid");
        return Long.parseLong(taskID);
    }

    /**
     * Reads the state from the stored task rather than the cached "state" value, so checks use
     * what is currently saved.
     */
    private String getSelectRowDataState() {
        long taskId = getCacheTaskIDLong();
        DynamicObject curTask = (DynamicObject) BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "task_task",
                "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid");
        String state = curTask.getString("state");
        return state;
    }

    /**
     * Re-runs the pass update with "fixdata" set; embedded bills are refused up front.
     */
    private void fixData() {
        if (isEmbedBill()) {
            getView().showTipNotification(ResManager.loadKDString("嵌入单据暂不支持修复数据。",
                    "TaskApproveFormPlugin_8", "ssc-task-formplugin", new Object[0]));
            return;
        }
        IFormView subView = getSubViewByPageCachePgID();

        Map<String, String> map = new HashMap();
        map.put("billtypeid", getPageCache().get("billtypeid"));
        map.put("billTypeKey", getPageCache().get("metadatatType"));
        map.put("billid", getPageCache().get("billID"));
        map.put("taskID", getPageCache().get("taskid"));
        map.put("opinion", (String) getModel().getValue("opinion"));
        map.put("fixdata", "true");
        map.put("erpNumber", getErpNumberAndCacheBindNum());
        String personid = getPageCache().get("personid") == null
                ? (String) getView().getFormShowParameter().getCustomParam("state")
                : getPageCache().get("personid");
        map.put("personid", personid);
        map.put("state", (String) getView().getFormShowParameter().getCustomParam("state"));
        map.put("tasktypeid", getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        DynamicObject billData = getSubViewBilldata();
        TaskApprevalUtil.updateStateAndRecord("bar_pass", billData, map, getView(), getModel(), subView);
    }

    /**
     * Opens the circulation dialog modally for the cached assignId; the close callback action id
     * identifies this dialog when it returns.
     */
    private void showCirculationPage() {
        HashMap<String, Object> customParams = new HashMap();
        customParams.put("taskid", Long.parseLong((String) getPageCache().get("assignId")));

        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");

        para.setCaption(ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4", "ssc-task-formplugin",
                new Object[0]));
        para.setCustomParams(customParams);
        para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));

        getView().showForm(para);
    }

    /**
     * The key is looked up as a substring of the comma-joined list, so each listed key requires a
     * non-blank opinion; any other key passes.
     */
    private boolean autoPressMsgCheck(String key) {
        if ("bar_pass,bd_nopass,bar_repulse,bar_pending,bar_return,bar_returnboth".indexOf(key) > -1) {
            String opinion = (String) getModel().getValue("opinion");
            if ((opinion == null) || (opinion.trim().length() == 0)) {
                getView()
                        .showTipNotification(ResManager.loadKDString("请录入审批意见。",
                                "TaskApprevalPlugin_24", "ssc-task-formplugin", new Object[0]));

                return false;
            }
        }
        return true;
    }

    /**
     * Saves the bill, then validates and saves the approval checkpoint info. Returns false if a
     * non-embedded save fails or checkpoint validation reports "false".
     */
    private boolean doSave(boolean billOpr) {
        Map<String, Object> resultMap;
        Long taskId = getCacheTaskIDLong();
        if (isEmbedBill()) {
            // The embedded save is only posted to the iframe; no result comes back here, so the
            // checkpoint step runs regardless.
            embedBillSave();
        } else {
            boolean saveSuccess = notEmbedBillSave(billOpr);
            if (!saveSuccess) {
                return false;
            }
        }
        // 校验审批观察点是否必填和必录项
        resultMap = (Map) TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, getCurAssistModelByPgCache(),
                null);
        String success = (String) resultMap.get("success");
        if ("false".equals(success)) {
            String msg = (String) resultMap.get("msg");
            String msgType = (String) resultMap.get("msgType");
            // A missing message type is shown as a warning; a type that is neither WARN nor ERROR
            // shows nothing but still fails the save.
            if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                getView().showTipNotification(msg);
            } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                getView().showErrorNotification(msg);
            }
            return false;
        }

        return true;
    }

    /**
     * Asks the embedded bill page in "iframeap" to save itself, passing this view's page id so the
     * reply can be routed back.
     */
    private void embedBillSave() {
        IFrame frame = (IFrame) getControl("iframeap");
        IFrameMessage msg = new IFrameMessage("kdcc_bill_save", "*", getView().getPageId());
        frame.postMessage(msg);
    }
}
