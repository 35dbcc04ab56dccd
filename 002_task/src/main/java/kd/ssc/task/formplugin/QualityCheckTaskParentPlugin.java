/*
 * Drives the quality-check task page: afterCreateNewData reads the launching custom parameters
 * into the page cache, opens the audited bill as a child form or in an iframe, and fills the
 * reformer, check-point grids, attachments, opinions and audit and pause records according to the
 * task state. itemClick routes toolbar clicks to flowcharts, images, tracking operations on the
 * child bill view, or configured bill buttons replayed remotely on that view. Public methods read
 * and write quality message records, attachment records, the task and its history for subclass
 * pages. Later handlers depend on page cache keys stored during afterCreateNewData and
 * openNextBillView.
 */
package kd.ssc.task.formplugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.quality.QualityTaskHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.BillAttributeControlUtil;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.userworkload.TaskUserWorkLoadHelper;

/**
 * 质检单据界面父类插件.
 */
public class QualityCheckTaskParentPlugin extends AbstractFormPlugin implements ItemClickListener, RowClickEventListener {


    /** 日志. */
    private static final Log log = LogFactory.getLog(QualityCheckTaskParentPlugin.class);

    /** 质检附件查询字段. */
    private static final String selectAttachmentFields = "id,taskid,pointid,entryentity.attachmentid,"
            + "entryentity.taskformid, entryentity.userid,entryentity.createtime,entryentity.modifytime, entryentity.remark";

    /** 质检记录. */
    private static final String FIELD_QUALITYMESSAGERECORD = "point,qualitycheck,ischeckok,rebackcount,handlemethod,reviewmethod, "
            + "entryentity.message,entryentity.datetime,entryentity.messagetype,entryentity.usercheck, entryentity.isnewmessage";

    /** 质检暂停记录查询字段. */
    private static final String selectPauseRecord = "qctaskid,pauseuser,orgtype,pausecreatetime," +
            "pausecanceltime,pausereasen";

    /**
     * Fallback avatar path. initCheckRecord uses it for a record row whose checking user has no
     * avatar path from UserServiceHelper, so every child item that has a user id also gets an
     * image.
     */
    private static String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";

    /**
     * The ApprovalRecord control type is registered before the base initialization runs. This lets
     * initCheckRecord and initAuditRecord get "approvalrecordap" and "pauserecordap" as
     * ApprovalRecord controls.
     */
    @Override
    public void initialize() {
        ControlTypes.register(ApprovalRecord.class);
        super.initialize();
    }

    /**
     * 注册监听器. {@inheritDoc}
     * 
     * @param e 事件.
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the "toolbarap" toolbar is wired to itemClick. The fixed, the tracking and the
        // dynamic billbar buttons all arrive through it and are told apart by their item key.
        super.registerListener(e);
        this.addItemClickListeners(new String[] { "toolbarap" });

    }

    /**
     * 绑定数据. {@inheritDoc}
     * 
     * @param e 事件.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the whole page from the custom parameters of the show parameter. Every later step
        // reads either these parameters or the page cache entries written here.
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billID = (String) formShowParameter.getCustomParam("billid");
        // Without a bill id nothing is cached or opened. The method only shows an error, so later
        // clicks find empty cache entries.
        if (StringUtils.isBlank(billID)) {
            this.getView().showErrorNotification(ResManager.loadKDString("未查找到相应单据，单据业务无法加载。",
                    "QualityCheckTaskParentPlugin_0", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // 有bindform时按bindform打开并禁用单据类型，否则按billnumber打开
        String metadatatType = (String) formShowParameter.getCustomParam("billnumber");
        String bindform = (String) formShowParameter.getCustomParam("bindform");
        boolean disableBillType = false;
        // A non-empty bindform opens the bill under that form and sets disableBillType, which
        // openNextBillView passes to the child form. Otherwise the bill opens under the billnumber
        // parameter.
        if (StringUtils.isNotEmpty(bindform)) {
            disableBillType = true;
        } else {
            bindform = metadatatType;
        }
        // taskid, sourcetaskid and billtypeid are turned into strings with toString when cached,
        // so the caller has to supply all three parameters.
        Long taskid = (Long) formShowParameter.getCustomParam("taskid");
        Long sourcetaskid = (Long) formShowParameter.getCustomParam("sourcetaskid");
        String bizdata = (String) formShowParameter.getCustomParam("bizdata");
        Long billTypeId = (Long) formShowParameter.getCustomParam("billtypeid");
        String opType = (String) formShowParameter.getCustomParam("operationnumber");
        String personid = (String) formShowParameter.getCustomParam("personid");
        String reformperson = (String) formShowParameter.getCustomParam("reformperson");
        String sampraryLibId = (String) formShowParameter.getCustomParam("sampraryLibId");
        String state = (String) formShowParameter.getCustomParam("state");
      //管理界面和我的任务连接过来带的键值
        String ismanagepage = (String) formShowParameter.getCustomParam("ismanagepage");
        String ismytask = (String) formShowParameter.getCustomParam("ismytask");
        // A missing isembed parameter counts as false, which is the same rule isEmbedBill uses.
        boolean isembed = formShowParameter.getCustomParam("isembed") != null && (boolean) formShowParameter.getCustomParam("isembed");
		String tagPageFrom = null;
        // The manage-page marker wins over the my-task marker. The parameter's own value is what
        // initControlsState compares with "ismanagepage" or "mytask".
        if (StringUtils.isNotEmpty(ismanagepage)) {
            tagPageFrom = ismanagepage;
        }else if (StringUtils.isNotEmpty(ismytask)) {
            tagPageFrom = ismytask;
        }

        // These cache entries are the state shared with later requests. itemClick, getErpNumber,
        // initAttachments, saveTask, viewphoto and others read them, so their keys must stay in
        // step with those readers.
        this.getPageCache().put("billID", billID);
        this.getPageCache().put("metadatatType", metadatatType);
        this.getPageCache().put("bindform", metadatatType);
        this.getPageCache().put("opType", opType);
        this.getPageCache().put("taskid", taskid.toString());
        this.getPageCache().put("sourcetaskid", sourcetaskid.toString());
        this.getPageCache().put("billtypeid", billTypeId.toString());
        this.getPageCache().put("personid", personid);
        this.getPageCache().put("reformperson", reformperson);
        this.getPageCache().put("sampraryLibId", sampraryLibId);
        this.getPageCache().put("state", state);

        // Hides the iframe for non-embedded bills. The following setBillToolbar has to run before
        // openBillView, because it caches billAttributeConfig, which openNextBillView passes on to
        // the child bill form.
        setEmbedViewVisible();

        // 设置审单单据的工具栏按钮
        setBillToolbar();

        // 打开审单单据界面
        openBillView(billID, bindform, taskid, bizdata, isembed, disableBillType);
      //处理人是否为当前用户
        boolean samePerson = isSamePerson(personid);
        // The my-task or manage-page marker and whether the current user is the handler decide
        // which processing buttons stay visible and what qcpend is set to.
        initControlsState(tagPageFrom, state, samePerson);

        // 初始化整改人
        initReformPerson(taskid, reformperson, state);
        // 初始化质检点
        initCheckPoints(taskid, sampraryLibId, state);
        // 初始化附件显示
        this.initAttachments(state);

        // 设置【意见备注】和【内部备注】值
        initApprovalHandleMsg(formShowParameter);

        // 初始化审批记录
        initAuditRecord(sourcetaskid, billTypeId);
      //单据打开影像参数
        autoOpenImage();
    }

    /**
     * 设置审单单据的工具栏按钮
     */
    private void setBillToolbar() {
        // Reads the source task id cached by afterCreateNewData. The button configuration is
        // looked up by the billtype and tasktypeid of that original audit task in the task
        // history.
        String sourceTaskId = this.getPageCache().get("sourcetaskid");
        // 从原审单任务历史查询这张单据对应的任务类型,业务类型
        DynamicObject sourceAuditTaskInfo = QueryServiceHelper.queryOne("task_taskhistory",
                "tasktypeid,billtype", new QFilter[] { new QFilter("id", "=", Long.valueOf(sourceTaskId)) });

        // The page has ten fixed dynamic button slots, billbar1 to billbar10. With no source
        // history record, all ten are hidden and no button mapping is cached.
        if (sourceAuditTaskInfo == null) {
            log.info("未找到该质检任务对应原审单任务信息，不设置原单按钮");
            for (int i = 1; i <= 10; i++) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "billbar" + i });
            }
            return;
        }

        // 业务类型
        long billTypeId = sourceAuditTaskInfo.getLong("billtype");
        // 任务类型
        long taskTypeId = sourceAuditTaskInfo.getLong("tasktypeid");

        // The configuration is keyed by business type plus task type. An empty result also hides
        // every slot and leaves billAttributeConfig uncached, so the child form then receives a
        // null configuration.
        String billAttributeConfig = BillAttributeControlUtil.getBillAttributeConfig(billTypeId, taskTypeId);

        if (StringUtils.isEmpty(billAttributeConfig)) {
            for (int i = 1; i <= 10; i++) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "billbar" + i });
            }
            return;
        }

        // Cached here so that openNextBillView can hand the same configuration to the child bill
        // form.
        this.getPageCache().put("billAttributeConfig", billAttributeConfig);
        // 1. first --> 找到原审单的配置信息生成工具栏按钮，不管是否显示
        Map<String, Map<String, Object>> needShowButtonAps =
                BillAttributeControlUtil.parseBillShowButtonConfig(billAttributeConfig, true);

        // Hides the slots beyond the number of configured buttons. For example, three configured
        // buttons leave billbar1 to billbar3 in use and hide billbar4 to billbar10.
        for (int i = needShowButtonAps.size() + 1; i <= 10; i++) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "billbar" + i });
        }

        // 获得配置管理中对应的操作Key和配置的操作名称的映射
        // 3. third --> 找到原单的配置信息映射表，修改为新的操作名称
        Map<String, Object> btnInfoMap =
                BillAttributeControlUtil.getBtnInfoMap(this.getPageCache().get("metadatatType"));

        // 开始渲染动态按钮
        int index = 1;
        // Slots are filled in the map's iteration order. The label prefers the renamed name from
        // btnInfoMap for the control number and falls back to the configured name. Only the text
        // after the last dot is shown, so "a.b.Save" gives the label "Save".
        for (Map.Entry<String, Map<String, Object>> entry : needShowButtonAps.entrySet()) {
            Map<String, Object> configInfo = entry.getValue();
            String ctrlApNumber = (String) configInfo.get("ctrlapnumber");
            String ctrlApName = "";

            Map<String, String> infoMap = (Map<String, String>) btnInfoMap.get(ctrlApNumber);
            if (!CollectionUtils.isEmpty(infoMap)) {
                ctrlApName = infoMap.get("ctrlapname");
            }

            if (StringUtils.isBlank(ctrlApName)) {
                ctrlApName = (String) configInfo.get("ctrlapname");
            }

            String[] ctrlApNames = ctrlApName.split("\\.");

            HashMap<String, Object> map = new HashMap<String, Object>();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(ctrlApNames[ctrlApNames.length - 1]);
            map.put("text", localeString);
            this.getView().updateControlMetadata("billbar" + index, map);

            // For each slot, the entry key, the opkey (blank when missing) and the first dot
            // segment of the control number are cached. doBillOperator reads these three values
            // back to address the button on the child page's toolbar.
            String[] ctrlApNumbers = ctrlApNumber.split("\\.");
            IPageCache pageCache = this.getPageCache();

            pageCache.put("billbar" + index + "_key", entry.getKey());
            pageCache.put("billbar" + index + "_number",
                    (configInfo.get("opkey") == null) ? "" : configInfo.get("opkey").toString());
            pageCache.put("billbar" + index + "_toolbar", ctrlApNumbers[0]);
            index++;
            // Stops after the tenth slot, because there are no more billbar controls to fill.
            if (index > 10) {
                return;
            }
        }
    }


    /**
     * 从我的任务进入时，按参数自动打开影像
     */
    private void autoOpenImage(){
        // Opens the image automatically only when the page was reached from my tasks, the shared
        // service center switch "qualitytask_autoopenimage" is on (default false), and the bill
        // type has isuseimage set.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //从我的任务界面进入质检处理界面标识
        String isMyTask = (String) formShowParameter.getCustomParam("ismytask");
        
        //判断是否是我的任务中的质检界面,其他地方不需要自动打开影像,
        if(!"mytask".equals(isMyTask)){
            return ;
        }

        // 影像自动打开参数
        long sscId = Long.parseLong((String)formShowParameter.getCustomParam("sscid"));
        // The sscid custom parameter is parsed as a long on the line above, so the my-task entry
        // has to pass it as a numeric string.
        boolean autoOpenImageSwitch = TeamLeaderApi.getBooleanParam("qualitytask_autoopenimage" ,sscId ,false);
        if (!autoOpenImageSwitch){
            return ;
        }
        
        // 单据类型维度需要设置为是否使用影像打开/否则不用打开;
        Long billTypeId = (Long) formShowParameter.getCustomParam("billtypeid");
        boolean taskBillOpenImage =false;
        // When no bill type record is found, taskBillOpenImage stays false and no image is opened.
        DynamicObject taskBill = QueryServiceHelper.queryOne("task_taskbill", "isuseimage"
                ,new QFilter[] { new QFilter("id", "=", billTypeId) });
        if (taskBill != null){
            taskBillOpenImage = taskBill.getBoolean("isuseimage");
        }
        if (taskBillOpenImage){
            String billType = (String)formShowParameter.getCustomParam("billtype");
            String billId = (String) formShowParameter.getCustomParam("billid");
            // An image service failure is shown as an error notification, so page loading still
            // finishes.
            try {
                SscImageServiceHelper.autoOpenImage(billId, this.getView() ,billType);
            } catch (Exception e){
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }
    
    /**
     * 按钮处理的点击事件. {@inheritDoc}
     * 
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // "close" returns before the load check, so closing always works even while the bill view
        // is still loading.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("close".equalsIgnoreCase(key)) {
            return;
        }
        // 判断单据界面是否完全加载
        String isload = this.getPageCache().get("SSC_FORM_ISLOAD");
        // A blank flag or "true" means the bill view is not ready. openNextBillView stores "true",
        // so actions stay blocked until that entry becomes another value. openEmbedView stores
        // "false", so embedded bills pass at once.
        if (StringUtils.isBlank(isload) || "true".equals(isload)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面未完全加载，请稍后重试。",
                    "QualityCheckTaskParentPlugin_2", "ssc-task-formplugin", new Object[0]));
            return;
        }
        String billID = this.getPageCache().get("billID");
        String entityNumber = this.getPageCache().get("metadatatType");
        // The flowchart button picks the ERP-provided URL for embedded bills and the child bill
        // view for normal ones. Tracking and voucher actions need the child form view, so they are
        // refused for embedded bills.
        if ("viewflowchart".equalsIgnoreCase(key)) {
            if (isEmbedBill()) {
                openEmbBillFlowChart();
            } else {
                openNoEmbBillFlowChart();
            }
        } else if ("bar_image".equalsIgnoreCase(key)) {
            this.viewphoto();
        } else if ("uplook".equalsIgnoreCase(key)) {
            if (isEmbedBill()){
                this.getView().showTipNotification(ResManager.loadKDString("嵌入式单据暂不支持该功能。",
                        "QualityCheckTaskParentPlugin_33", "ssc-task-formplugin", new Object[0]));
                return;
            }
            executeOperate(entityNumber, "trackup");
        } else if ("downlook".equalsIgnoreCase(key)) {
            if (isEmbedBill()){
                this.getView().showTipNotification(ResManager.loadKDString("嵌入式单据暂不支持该功能。",
                        "QualityCheckTaskParentPlugin_33", "ssc-task-formplugin", new Object[0]));
                return;
            }
            executeOperate(entityNumber, "trackdown");
        } else if ("viewvoucher".equalsIgnoreCase(key)) {
            if (isEmbedBill()){
                this.getView().showTipNotification(ResManager.loadKDString("嵌入式单据暂不支持该功能。",
                        "QualityCheckTaskParentPlugin_33", "ssc-task-formplugin", new Object[0]));
                return;
            }
            executeOperate(entityNumber, "tracevoucher");
        } else if (key.contains("billbar")) {
            doBillOperator(key);
        }
        return;
    }

    /**
     * 执行动态按钮对应的原单操作
     * 
     * @param key
     */
    private void doBillOperator(String key) {
        // Replays a configured button on the child bill page. It builds a batchInvokeAction
        // request calling itemClick on the cached toolbar with the cached item key and operation,
        // runs it in the child page's service app, and forwards the returned actions to the client
        // through sendDynamicFormAction for that page id.
        try {
            String billKey = this.getPageCache().get(key + "_key");
            String billOpetator = this.getPageCache().get(key + "_number");
            String billToolbar = this.getPageCache().get(key + "_toolbar");
            String subViewPageID = this.getPageCache().get("sompageid");
            FormView view = (FormView) this.getView();
            String subAppID = view.getServiceAppId(subViewPageID);
            // With toolbar "tb", key "k" and opkey "op", the request becomes a one-element array
            // whose element targets control "tb", calls itemClick with args ["k","op"], and posts
            // empty data.
            String requestParams = String.format(
                    "[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]",
                    billToolbar, billKey, billOpetator);
            log.info("requestParams:" + requestParams);
            Object resultObject = DispatchServiceHelper.invokeBOSService(subAppID, "FormService", "batchInvokeAction",
                    new Object[] { subViewPageID, requestParams });
            // A null result is only logged, and the client receives nothing for this click.
            if (resultObject == null) {
                log.error("kd.ssc.task.formplugin.QualityCheckTaskParentPlugin#doBillOpetator: result is blank, key="
                        + key);
                return;
            }
            String result = resultObject.toString();
            log.info("result:" + result);
            List list = SerializationUtils.fromJsonString(result, List.class);
            HashMap<String, Object> arg = new HashMap<>(2);
            arg.put("pageId", subViewPageID);
            arg.put("actions", list);
            view.getClientProxy().addAction("sendDynamicFormAction", arg);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            this.getView().showTipNotification(ResManager.loadKDString("单据操作异常，请联系管理员。",
                    "TaskApproveFormPlugin_1", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 打开嵌入式单据流程图
     */
    private void openEmbBillFlowChart(){
        // An empty URL from the ERP facade stops here with an error notification instead of
        // opening a blank page.
        String url = getEmbWFCharUrl();
        if (kd.bos.util.StringUtils.isEmpty(url)){
            this.getView().showErrorNotification(ResManager.loadKDString("嵌入单据的流程图url为空。",
                    "QualityCheckTaskParentPlugin_34", "ssc-task-formplugin", new Object[0]));

            return;
        }
        this.getView().openUrl(url);
    }

    /**
     * 获取嵌入式单据的流程图url
     * @return
     */
    private String getEmbWFCharUrl() {
        // The task counts as historical when the pool type, read from "pooltype" or else
        // "pooltype-mytask", equals the complete pool value. The facade is chosen by the ERP
        // number of the bill type.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        String pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype");
        if (pooltype == null) {
            pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");
        }
        boolean isHis = false;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)) {
            isHis = true;
        }
        TaskFacade taskFacade = ErpFactory.getTaskFacade(this.getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.QualityCheckTaskParentPlugin.getEmbWFCharUrl taskID:"
                + taskId + ";isHis:" + isHis);
        String url = taskFacade.getEmbedWFUrl(taskId, isHis);
        log.info("kd.ssc.task.formplugin.QualityCheckTaskParentPlugin.getEmbWFCharUrl end");

        return url;
    }

    private void openNoEmbBillFlowChart() {
        // Reads the child bill view through the cached page id. getErpNumber returns lowercase
        // text, and the comparison ignores case. EAS bills use ViewFlowchartUtil with the cached
        // bill id, and all others use the workflow flowchart with the child bill's primary key.
        IFormView subView = this.getView().getViewNoPlugin(this.getPageCache().get("sompageid"));
        DynamicObject billData = subView.getModel().getDataEntity(true);
        if (getErpNumber(null).equalsIgnoreCase("EAS")) {
            ViewFlowchartUtil.viewFlowchart(log, subView, this.getPageCache().get("billID"), getView());// 单据图片流程图
        } else {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billData.get("id"));// 单据图片流程图
        }
    }

    /**
     * @param pageTag 标签
     * @param state 状态
     * @param samePerson
     */
    private void initControlsState(String pageTag, String state, boolean samePerson) {
        // Button visibility and the qcpend value depend on where the page was opened from, whether
        // the current user is the handler, and the task state.
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // From the manage page, or for anyone other than the handler, the processing buttons are
        // hidden and qcpend is set to 1 no matter what the state is.
        if ("ismanagepage".equalsIgnoreCase(pageTag) || !samePerson) {
            // 管理界面,不是处理人,默认全部隐藏
            view.setVisible(Boolean.FALSE, new String[] { "save", "checksubmit", "bar_pending", "subandnext", "bar_nexttask" });
            model.setValue("qcpend", 1);
        } else if ("mytask".equalsIgnoreCase(pageTag)) {
            // 我的任务
            List<String> pauseState = Arrays.asList(TaskStateEnum.PAUSE_CHECKING.getValue(), TaskStateEnum.PAUSE_RECTIFYING.getValue(),
                            TaskStateEnum.PAUSE_REVIEW.getValue());
            // 暂停中的任务隐藏处理按钮
            if (pauseState.contains(state)) {
                view.setVisible(Boolean.FALSE, new String[] { "save", "checksubmit", "subandnext", "nexttask" });
                model.setValue("qcpend", 1);
            } else {
                model.setValue("qcpend", 0);
            }

            // 质检完成后隐藏保存、提交和暂停按钮
            if (StringUtils.equals(TaskStateEnum.QUA_CHECK_COMPLETED.getValue(), state)) {
                view.setVisible(Boolean.FALSE, new String[] { "save", "checksubmit", "bar_pending" });
            }
        }
        // Whatever the page source, the image button is hidden when the bill type's image display
        // setting is off. The opinion, inner message and rule fields are always read-only.
        String billTypeId = view.getPageCache().get("billtypeid");
        boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(Long.valueOf(billTypeId));
        if (!displayImage){
            view.setVisible(Boolean.FALSE, new String[] { "bar_image"});
        }
        // 【意见备注】和【内部备注】不能输入
        getView().setEnable(Boolean.FALSE, new String[] { "opinion", "innermsg", "selectbreakrule", "selectsubscorerule"});
    }

    /**
     * 获取erp
     * 
     * @param billtypeid 单据类型
     * @return
     */
    protected String getErpNumber(Long billtypeid) {
        // A null argument falls back to the bill type id cached by afterCreateNewData. The
        // external ERP number is returned in lowercase, such as "eas".
        if (billtypeid == null) {
            String billTypeIdStr = this.getPageCache().get("billtypeid");
            billtypeid = (billTypeIdStr == null) ? null : Long.valueOf(billTypeIdStr);
        }
        ORM orm = ORM.create();
        DynamicObject billType =
                orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number", new QFilter[] { new QFilter("id", "=", billtypeid) });
        String erpNumber = (String) billType.get("externalerp.number");
        return erpNumber.toLowerCase();
    }

    /**
     * 初始化整改人
     * 
     * @param taskid 当前处理的抽查任务id
     * @param reformperson 原整改人
     * @param state 当前单据的状态
     */
    private void initReformPerson(Long taskid, String reformperson, String state) {
        // Fills the reformer field. A completed check shows the passed value unchanged. Otherwise
        // the task's auto-process flag and the dispatch rule of its sample library's scheme can
        // replace the passed value.
        String entityName = "task_task";
        // 质检完成后直接显示传入的整改人
        if (TaskStateEnum.QUA_CHECK_COMPLETED.getValue().equals(state)) {
            this.getModel().setValue("reformperson", reformperson);
            return;
        }
        QFilter filterTaskId = new QFilter("id", "=", taskid);
        // A missing task leaves the passed reformer in place.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(entityName,
                "id,personid,reformperson,autoprocess,autoprocessforcheck,sourcetaskid,qualitysamplelibrary.id", new QFilter[] { filterTaskId });
        if (task != null) {
            boolean autoprocess = task.getBoolean("autoprocess");
            String oriReformperson = task.getString("reformperson.id");
            Long libId = task.getLong("qualitysamplelibrary.id");
            DynamicObject qcScheme = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
            String disrule = qcScheme.getString("disrule");
            // 自动整改且没有整改人时：分派规则为1取任务处理人，为0取工作量最小的整改人
            if (autoprocess && "1".equals(disrule) && (StringUtils.isBlank(oriReformperson) || "0".equals(oriReformperson))) {
                reformperson = task.getString("personid.id");

            } else if (autoprocess && "0".equals(disrule) && (StringUtils.isBlank(oriReformperson) || "0".equals(oriReformperson))) {
                // Dispatch rule "0" asks TaskUserWorkLoadHelper for the reformer with the smallest
                // workload. The org, service center and task type plus bill type come from the
                // source audit task history, with one entry in each list, and the current task id
                // is passed as a singleton.
                String selectFields = "id,tasktypeid,billtype,state,orgid,sscid";
                Long sourcetaskid = task.getLong("sourcetaskid");
                List<String> tTypeBTypeList = new ArrayList<String>();
                List<String> orgIDList = new ArrayList<String>();
                List<String> sscList = new ArrayList<String>();
                ORM orm = ORM.create();
                QFilter filterHistoryTaskId = new QFilter("id", "=", sourcetaskid);
                DynamicObject taskHistory = orm.queryOne("task_taskhistory", selectFields, new QFilter[] { filterHistoryTaskId });
                String tTypeBType = taskHistory.getString("tasktypeid") + "," + taskHistory.getString("billtype");
                tTypeBTypeList.add(tTypeBType);
                orgIDList.add(taskHistory.getString("orgid"));
                sscList.add(taskHistory.getString("sscid"));
                WorkerStatusPojo workerStatusPojo =
                        TaskUserWorkLoadHelper.queryReformerMinWorkload(orgIDList, sscList, Collections.singletonList(taskid), tTypeBTypeList,
                                true, true);
                // When no worker is found, the reformer is cleared to null instead of keeping the
                // passed value.
                reformperson = null;
                if (workerStatusPojo != null) {
                    reformperson = workerStatusPojo.getUserId().toString();
                }
            }
        }
        // In every other case, such as no auto-processing or a stored reformer already present,
        // the reformer passed in the parameters is written unchanged.
        this.getModel().setValue("reformperson", reformperson);

    }

    /**
     * 初始化质检点
     * 
     * @param taskid 当前抽查任务id
     * @param sampleLibId 当前质检任务所在抽查库
     * @param state 当前单据的状态
     */
    private void initCheckPoints(Long taskid, String sampleLibId, String state) {
        // An unknown state code gives a null enum, and no grid is filled.
        TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
        if (taskState == null) {
            return;
        }
        // Dispatch and checking states, including paused checking, get the editable check grid.
        // Rectifying states get the rectify grouping, and review or completed states get the
        // review grouping. Any other state fills nothing.
        switch (taskState) {
            case TO_BE_DIS: // 待分派
            case TO_BE_MANUAL_DIS: // 待人工分派
            case DIS_EXCEPTION: // 分派异常
            case PAUSE_CHECKING:// 质检待处理-暂停
            case CHECKING: // 抽查
                this.getCheckPoints(taskid, sampleLibId);
                break;
            case PAUSE_RECTIFYING:
            case RECTIFYING: // 整改
                initRectifyCheckPoints(taskid, sampleLibId);
                break;
            case PAUSE_REVIEW:
            case REVIEW: // 审核
            case QUA_CHECK_COMPLETED: // 质检完成
                initRecviewCheckPoints(taskid, sampleLibId);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化附件显示
     * 
     * @param state 状态
     */
    private void initAttachments(String state) {
        // Attachments with point id 0 are the inspector's and are always loaded into
        // "qcattachment". Those with point id 1 are the rectification attachments and are loaded
        // into "rectifyattachment" only in the rectifying, review and completed states.
        IDataModel model = this.getModel();
        String taskId = this.getPageCache().get("taskid");
        long taskIdInt = Long.parseLong(taskId);
        Object[] attachmentIds = this.getAttachmentId(taskIdInt, null, Collections.singletonList(0L));
        model.setValue("qcattachment", attachmentIds);

        List<String> rectifyStateList =
                Arrays.asList(TaskStateEnum.RECTIFYING.getValue(), TaskStateEnum.REVIEW.getValue(), TaskStateEnum.QUA_CHECK_COMPLETED.getValue());
        if (rectifyStateList.contains(state)) {
            Object[] rectifyattachmentIds = this.getAttachmentId(taskIdInt, null, Collections.singletonList(1L));
            model.setValue("rectifyattachment", rectifyattachmentIds);
        }
    }

    /**
     * 保存附件
     * 
     * @param attachmentKey 附件key
     * @param taskId 质检任务id
     * @param pointId 质检点id
     */
    public void fireSaveAttachments(String attachmentKey, long taskId, long pointId) {
        // Stores the attachments in the given field under this form's entity id for the given task
        // and point. An empty field skips saveAttachmentsExt, so clearing every attachment leaves
        // the stored entries as they were.
        IDataModel model = this.getModel();
        DynamicObjectCollection attachemnts = (DynamicObjectCollection) model.getValue(attachmentKey);
        String formID = this.getView().getEntityId();
        if (attachemnts.size() > 0) {
            saveAttachmentsExt(attachemnts, taskId, formID, pointId);
        }
    }

    /**
     * 判断质检任务的所有质检点是否都合格
     * 
     * @param taskid 当前抽查任务
     * @param sampleLibId 抽查库
     * @return 质检任务是否成功
     */
    public boolean isQualityTaskSuccess(Long taskid, String sampleLibId) {
        // A blank library id or a scheme without check points counts as not passed.
        if (StringUtils.isBlank(sampleLibId)) {
            return false;
        }
        Long libId = Long.valueOf(sampleLibId);
        DynamicObject checkscheme = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
        DynamicObjectCollection points = checkscheme.getDynamicObjectCollection("cpentry");

        if (points == null || points.size() == 0) {
            return false;
        }

        Set<Long> pointIds = new HashSet<Long>();

        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            pointIds.add(pointId);
        }
        // Fetches the latest inspection record (message type "0") for each point in one query. The
        // loop then fails fast. With three points where the second is not a success, the result is
        // false without checking the third.
        Map<Long, DynamicObject> dyMessageRecordCol =
                QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"));

        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            boolean isSuccessPoint = QualityCheckSchemeUtil.isCheckSuccessPoints(dyMessageRecordCol.get(pointId));
            if (!isSuccessPoint) {
                return false;
            }
        }
        return true;
    }

    /**
     * 审核界面或质询界面（质检完成）初始化质检点分组.
     * 
     * @param taskid 当前审核的抽查任务
     * @param sampleLibId 抽查库
     */
    private void initRecviewCheckPoints(Long taskid, String sampleLibId) {
        // Splits the scheme's check points into three groups by their inspection record: passed at
        // inspection, rectification passed, and everything else, which goes to the fail grid. Each
        // group fills its own tab, and a tab with no points is hidden.
        if (StringUtils.isBlank(sampleLibId)) {
            return;
        }
        Long libId = Long.valueOf(sampleLibId);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        IFormView view = this.getView();
        DynamicObject checkscheme = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
        DynamicObjectCollection points = checkscheme.getDynamicObjectCollection("cpentry");
        if (points == null || points.size() == 0) {
            return;
        }
        // 成功质检点
        List<DynamicObject> successPoints = new ArrayList<DynamicObject>();
        // 整改通过质检点
        List<DynamicObject> rectifyPassPoints = new ArrayList<DynamicObject>();
        // 整改/申诉不通过质检点
        List<DynamicObject> rectifyRebackPoints = new ArrayList<DynamicObject>();
        Set<Long> pointIds = new HashSet<Long>();
        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            pointIds.add(pointId);
        }
        Map<Long, DynamicObject> dyRecordMessageCol =
                QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"));
        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            boolean isSuccessPoint = QualityCheckSchemeUtil.isCheckSuccessPoints(dyRecordMessageCol.get(pointId));
            if (isSuccessPoint) {
                successPoints.add(item);
            } else {
                if (QualityCheckSchemeUtil.isRectifyPassPoints(dyRecordMessageCol.get(pointId))) {
                    rectifyPassPoints.add(item);
                } else {
                    rectifyRebackPoints.add(item);
                }
            }
        }
        // 存在失败点时填充失败分组
        if (rectifyRebackPoints.size() > 0) {
            // 显示失败分组tab
            view.setVisible(Boolean.TRUE, new String[] { "qcfailtab" });
            Set<Long> rectfiPointIds = new HashSet<Long>(10);
            for (DynamicObject item : rectifyRebackPoints) {
                rectfiPointIds.add(item.getLong("cpname.id"));
            }
            // Fail rows use two lookups: the saved but unsubmitted review draft (type "0",
            // rebackcount 0) and the submitted rectification or appeal (type "1", rebackcount 1).
            Map<Long, DynamicObject> dyMessageRecordCol =
                    QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(rectfiPointIds, taskid, Collections.singletonList("0"), new QFilter(
                            "rebackcount", "=", 0));
            Map<Long, DynamicObject> dyNewMessageRecordCol =
                    QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(rectfiPointIds, taskid, Collections.singletonList("1"), new QFilter(
                            "rebackcount", "=", 1));
            Map<Long, DynamicObject> ckPointMap = QualityCheckSchemeUtil.getCheckPointMap(pointIds);
            String ckName = null;
            String ckDescription = null;
            long checkPoint = 0;
            // Rows are collected in a TableValueSetter and created in one batch between beginInit
            // and endInit. updateView then refreshes only this grid.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < rectifyRebackPoints.size(); i++) {
                checkPoint = (long) rectifyRebackPoints.get(i).get("cpname.id");
                vs.set("pointid", checkPoint, i);
                DynamicObject dyCheckPoint = ckPointMap.get(checkPoint);
                ckName = dyCheckPoint.getString("name");
                ckDescription = dyCheckPoint.getString("description");
                vs.set("description", String.format("- %s", ckDescription), i);
                // Rows are numbered from one in the order of the scheme, so the second failed
                // point shows as "2. <name>".
                vs.set("name", String.format("%d. %s", (i + 1), ckName), i);
                DynamicObject checkRecordRectify = dyNewMessageRecordCol.get(checkPoint);
                if (checkRecordRectify != null) {
                    String handlemethod = checkRecordRectify.getString("handlemethod");
                    vs.set("handlemethod", handlemethod, i);
                    // Handle method "2" marks an appeal and shows appeal labels. Any other value
                    // is shown as rectification completed. The default checkinfo text given here
                    // is overwritten by the review draft's message further down.
                    if ("2".equals(handlemethod)) {
                        vs.set("handlemethodname",
                                ResManager.loadKDString("【申诉】", "QualityCheckTaskParentPlugin_16", "ssc-task-formplugin", new Object[0]), i);
                        String checkinfo =
                                ResManager.loadKDString("申诉通过", "QualityCheckTaskReviewPlugin_8", "ssc-task-formplugin", new Object[0]);
                        vs.set("checkinfo", checkinfo, i);
                    } else {
                        vs.set("handlemethodname",
                                ResManager.loadKDString("【整改完成】", "QualityCheckTaskParentPlugin_17", "ssc-task-formplugin", new Object[0]), i);
                        String checkinfo =
                                ResManager.loadKDString("整改通过", "QualityCheckTaskReviewPlugin_9", "ssc-task-formplugin", new Object[0]);
                        vs.set("checkinfo", checkinfo, i);
                    }
                    DynamicObjectCollection entities = checkRecordRectify.getDynamicObjectCollection("entryentity");
                    // When several entries exist, the last entry's message is the one kept for the
                    // row.
                    for (DynamicObject dy : entities) {
                        String declare = dy.getString("message");
                        vs.set("checkdeclare", declare, i);
                    }
                }
                DynamicObject checkRecordInfo = dyMessageRecordCol.get(checkPoint);
                // Review method "3" ticks send-back and any other value ticks pass. With no review
                // draft, pass is ticked by default.
                if (checkRecordInfo != null) {
                    String reviewmethod = checkRecordInfo.getString("reviewmethod");
                    if ("3".equals(reviewmethod)) {
                        vs.set("checkreback", Boolean.TRUE, i);
                    } else {
                        vs.set("checkpass", Boolean.TRUE, i);
                    }
                    DynamicObjectCollection entities = checkRecordInfo.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : entities) {
                        String declare = dy.getString("message");
                        vs.set("checkinfo", declare, i);
                    }
                } else {
                    vs.set("checkpass", Boolean.TRUE, i);// 没有复核记录时默认通过
                }
            }
            model.batchCreateNewEntryRow("entryentityfail", vs);// 一次初始化所有
            model.endInit();
            this.getView().updateView("entryentityfail");
        } else {
            view.setVisible(Boolean.FALSE, new String[] { "qcfailtab" });
        }
        // The suffix passed as the last argument selects field names such as "pointid2" for the
        // rectify-passed tab and "pointid1" for the success tab.
        this.initTabCheckPoints(model, view, taskid, rectifyPassPoints, "qcreformpasstab", "entryentityreform", 2);
        this.initTabCheckPoints(model, view, taskid, successPoints, "qcsuccesstab", "entryentitysuccess", 1);
    }

    /**
     * 初始化整改界面质检点分组.
     * 
     * @param taskid 当前抽查任务
     * @param sampleLibId 抽查库
     */
    private void initRectifyCheckPoints(Long taskid, String sampleLibId) {
        // Uses the same three-way split as the review view. Fail rows, however, show the
        // inspection message as the declaration and the reformer's own draft as the editable part.
        if (StringUtils.isBlank(sampleLibId)) {
            return;
        }
        Long libId = Long.valueOf(sampleLibId);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        IFormView view = this.getView();
        DynamicObject checkscheme = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
        DynamicObjectCollection points = checkscheme.getDynamicObjectCollection("cpentry");
        if (points == null || points.size() == 0) {
            return;
        }

        List<DynamicObject> successPoints = new ArrayList<DynamicObject>();
        List<DynamicObject> failPoints = new ArrayList<DynamicObject>();
        List<DynamicObject> reformPassPoints = new ArrayList<DynamicObject>();
        Set<Long> pointIds = new HashSet<Long>();
        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            pointIds.add(pointId);
        }
        // 获取各检查点的质检信息记录
        Map<Long, DynamicObject> dyRecordMessageCol =
                QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"));
        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            boolean isSuccessPoint = QualityCheckSchemeUtil.isCheckSuccessPoints(dyRecordMessageCol.get(pointId));
            if (isSuccessPoint) {
                successPoints.add(item);
            } else {
                if (QualityCheckSchemeUtil.isRectifyPassPoints(dyRecordMessageCol.get(pointId))) {
                    reformPassPoints.add(item);
                } else {
                    failPoints.add(item);
                }
            }
        }
        // 存在失败点时填充失败分组
        if (failPoints.size() > 0) {
            // 显示失败分组tab
            view.setVisible(Boolean.TRUE, new String[] { "qcfailtab" });
            Set<Long> failPointIds = new HashSet<Long>(10);
            for (DynamicObject item : failPoints) {
                failPointIds.add(item.getLong("cpname.id"));
            }
            // The inspection record (type "0") supplies checkdeclare. The latest rectification
            // record (type "1") supplies the appeal or done tick and checkinfo. Neither lookup
            // filters on rebackcount here.
            Map<Long, DynamicObject> dyoldMessageRecordCol =
                    QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(failPointIds, taskid, Collections.singletonList("0"));
            // 获取各检查点的整改信息记录
            Map<Long, DynamicObject> dynewMessageRecordCol =
                    QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(failPointIds, taskid, Collections.singletonList("1"));
            Map<Long, DynamicObject> ckPointMap = QualityCheckSchemeUtil.getCheckPointMap(pointIds);
            String ckName = null;
            String ckDescription = null;
            long checkPoint = 0;
            model.beginInit();
            TableValueSetter tvs = new TableValueSetter();
            for (int i = 0; i < failPoints.size(); i++) {
                checkPoint = (long) failPoints.get(i).get("cpname.id");
                tvs.set("pointid", checkPoint, i);
                DynamicObject dyCheckPoint = ckPointMap.get(checkPoint);
                ckName = dyCheckPoint.getString("name");
                ckDescription = dyCheckPoint.getString("description");
                tvs.set("description", String.format("- %s", ckDescription), i);
                tvs.set("name", String.format("%d. %s", (i + 1), ckName), i);
                DynamicObject checkRecordInfo = dyoldMessageRecordCol.get(checkPoint);
                if (checkRecordInfo != null) {
                    DynamicObjectCollection entities = checkRecordInfo.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : entities) {
                        String declare = dy.getString("message");
                        tvs.set("checkdeclare", declare, i);
                    }
                }
                DynamicObject checkRecordRectify = dynewMessageRecordCol.get(checkPoint);
                if (checkRecordRectify != null) {
                    String handlemethod = checkRecordRectify.getString("handlemethod");
                    // Handle method "2" ticks appeal and any other value ticks done. A point
                    // without a rectification record defaults to done.
                    if ("2".equals(handlemethod)) {
                        tvs.set("checkappeal", Boolean.TRUE, i);
                    } else {
                        tvs.set("checkdone", Boolean.TRUE, i);
                    }
                    DynamicObjectCollection entities = checkRecordRectify.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : entities) {
                        String declare = dy.getString("message");
                        tvs.set("checkinfo", declare, i);
                    }
                } else {
                    tvs.set("checkdone", Boolean.TRUE, i);// 没有整改记录时默认整改完成
                }
            }
            model.batchCreateNewEntryRow("entryentityfail", tvs);// 一次初始化所有
            model.endInit();
            this.getView().updateView("entryentityfail");
        } else {
            view.setVisible(Boolean.FALSE, new String[] { "qcfailtab" });
        }
        this.initTabCheckPoints(model, view, taskid, reformPassPoints, "qcreformpasstab", "entryentityreform", 2);
        this.initTabCheckPoints(model, view, taskid, successPoints, "qcsuccesstab", "entryentitysuccess", 1);
    }

    /**
     * Fills one of the read-only tabs. Field names carry the given suffix, so index 1 writes
     * "pointid1", "name1", "checkinfo1". The tab is hidden when the point list is empty.
     */
    private void initTabCheckPoints(AbstractFormDataModel model, IFormView view, Long taskid, List<DynamicObject> pointsList, String tabPage,
            String entityEntityTag, int index) {
        if (pointsList.size() > 0) {
            // 显示分组tab
            view.setVisible(Boolean.TRUE, new String[] { tabPage });
            Set<Long> pointIds = new HashSet<Long>(10);
            for (DynamicObject item : pointsList) {
                pointIds.add(item.getLong("cpname.id"));
            }

            // The submitted inspection record (rebackcount 1) gives the shown check info. The
            // saved draft (rebackcount 0) is used only for the success grid, which is how a
            // reviewer's earlier "not passed" choice reappears.
            Map<Long, DynamicObject> submitMessageRecordDoMap =
                    QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"), new QFilter(
                            "rebackcount", "=", 1));
            Map<Long, DynamicObject> saveMessageRecordDoMap =
                    QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"), new QFilter(
                            "rebackcount", "=", 0));

            Map<Long, DynamicObject> ckPointMap = QualityCheckSchemeUtil.getCheckPointMap(pointIds);
            String ckName = null;
            String ckDescription = null;
            long checkPoint = 0;
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < pointsList.size(); i++) {
                checkPoint = (long) pointsList.get(i).get("cpname.id");
                vs.set(String.format("pointid%d", index), checkPoint, i);
                DynamicObject dycheckPoint = ckPointMap.get(checkPoint);
                ckName = dycheckPoint.getString("name");
                ckDescription = dycheckPoint.getString("description");
                vs.set(String.format("description%d", index), String.format("- %s", ckDescription), i);
                vs.set(String.format("name%d", index), String.format("%d. %s", (i + 1), ckName), i);
                DynamicObject submitMessageRecordDo = submitMessageRecordDoMap.get(checkPoint);
                if (submitMessageRecordDo != null) {
                    DynamicObjectCollection entities = submitMessageRecordDo.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : entities) {
                        String declare = dy.getString("message");
                        vs.set(String.format("checkinfo%d", index), declare, i);
                    }
                }
                DynamicObject saveMessageRecordDo = saveMessageRecordDoMap.get(checkPoint);
                if (saveMessageRecordDo != null) {
                    DynamicObjectCollection entities = saveMessageRecordDo.getDynamicObjectCollection("entryentity");
                    // On the success tab, checknopass is the inverse of the draft's ischeckok, and
                    // checkinfo3 holds its message. saveMessage and updateMessageState read these
                    // same fields when otherParam is "qcsuccesstab".
                    if ("entryentitysuccess".equals(entityEntityTag) && saveMessageRecordDo.getLong("rebackcount") == 0) {
                        boolean isCheckOk = saveMessageRecordDo.getBoolean("ischeckok");
                        for (DynamicObject dy : entities) {
                            String declare = dy.getString("message");
                            vs.set("checknopass", !isCheckOk, i);
                            vs.set("checkinfo3", declare, i);
                        }
                    }
                }
            }
            model.batchCreateNewEntryRow(entityEntityTag, vs);
            model.endInit();
            view.updateView(entityEntityTag);
        } else {
            view.setVisible(Boolean.FALSE, new String[] { tabPage });
        }
    }

    /**
     * 初始化质检点信息.
     * 
     * @param taskid 当前质检任务
     * @param sampleLibId 对应的抽查库
     */
    public void getCheckPoints(Long taskid, String sampleLibId) {
        // Builds the editable inspection grid. Each point starts as passed or failed from its
        // defcorrect default, and a saved inspection record then overrides that default. The
        // number of failing points picks the summary label and the allpass value.
        if (StringUtils.isBlank(sampleLibId)) {
            return;
        }
        Long libId = Long.valueOf(sampleLibId);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObject checkscheme = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
        DynamicObjectCollection col = checkscheme.getDynamicObjectCollection("cpentry");
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        Set<Long> pointIds = new HashSet<Long>();
        for (DynamicObject item : col) {
            pointIds.add(item.getLong("cpname.id"));
        }
        // 获取各检查点的质检信息记录
        Map<Long, DynamicObject> dyMessageCol =
                QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"));
        Map<Long, DynamicObject> ckPointMap = QualityCheckSchemeUtil.getCheckPointMap(pointIds);
        Set<Long> noPassPoint = new HashSet<Long>();

        // Example: with four points, one defaulting to fail with no record and one whose record
        // has ischeckok false, two points are left failing. nopasslabel is shown, allpass becomes
        // false and "2" is cached as nopassnum.
        long checkPoint = 0;
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < col.size(); i++) {
            checkPoint = (long) col.get(i).get("cpname.id");
            vs.set("point", checkPoint, i);
            vs.set("pointid", checkPoint, i);
            // 检查点是否默认合格
            Boolean ckDefcorrect = ckPointMap.get(checkPoint).getBoolean("defcorrect");
            // 检查点默认为合格的, 不需要追单勾选
            if (ckDefcorrect) {
                vs.set("checksuccess", Boolean.TRUE, i);
                vs.set("checkinfo", ResManager.loadKDString("质检合格", "QualityCheckTaskParentPlugin_18", "ssc-task-formplugin", new Object[0]), i);
                // A point id is added to or removed from the set at most twice here, so the final
                // membership reflects the saved record when one exists and the default otherwise.
                noPassPoint.remove(checkPoint);
            } else {
                // 检查点默认为不合格,需要追单勾选
                noPassPoint.add(checkPoint);
            }
            DynamicObject checkRecordInfo = dyMessageCol.get(checkPoint);
            if (checkRecordInfo != null) {
                if (checkRecordInfo.getBoolean("ischeckok")) {
                    vs.set("checksuccess", Boolean.TRUE, i);
                    noPassPoint.remove(checkPoint);
                } else {
                    vs.set("checksuccess", Boolean.FALSE, i);
                    noPassPoint.add(checkPoint);
                }
                DynamicObjectCollection entities = checkRecordInfo.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(entities)) {
                    // Only the first entry's message is shown, unlike the review grids, which keep
                    // the last one.
                    vs.set("checkinfo", entities.get(0).getString("message"), i);
                }
            }
        }
        model.batchCreateNewEntryRow("entryentitycheck", vs);
        model.endInit();
        this.getView().updateView("entryentitycheck");
        // 按是否存在不合格点切换提示标签
        if (noPassPoint.size() > 0) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "nopasslabel" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "allpasslabel" });
            model.setValue("allpass", Boolean.FALSE);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "nopasslabel" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "allpasslabel" });
            model.setValue("allpass", Boolean.TRUE);
        }
        this.getPageCache().put("nopassnum", noPassPoint.size() + "");
    }

    /**
     * 获取点明细数据.
     * 
     * @param pointid 质检点id
     * @param taskid 质检任务id
     * @param messageTypes 信息类型
     * @return 对应质检点的记录集合
     */
    public DynamicObject[] getCheckPointCols(long pointid, long taskid, List messageTypes) {
        // Returns only submitted records (rebackcount 1) of this point and task whose entries have
        // one of the given message types, ordered by entry time, oldest first.
        QFilter filterPoint = new QFilter("point", "=", pointid);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskid);
        QFilter filterSubmit = new QFilter("rebackcount", "=", 1);
        QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", messageTypes);
        DynamicObject[] checkRecords =
                BusinessDataServiceHelper.load("task_qualitymessagerecord", FIELD_QUALITYMESSAGERECORD, new QFilter[] { filterPoint, filterCheck,
                        filterMessageType, filterSubmit }, "entryentity.datetime asc");
        return checkRecords;
    }

    /**
     * 初始化质检点的操作记录列表.
     * 
     * @param pointid 质检点id
     * @param taskid 质检任务id
     * @param messageTypes 信息类型
     */
    public void initCheckRecord(long pointid, long taskid, List messageTypes) {
        // Turns each entry row of the submitted records into its own approved group with one
        // child, giving the approval record control a timeline. A record with no entries ends the
        // method before the control is filled.
        DynamicObject[] checks = getCheckPointCols(pointid, taskid, messageTypes);
        if (checks == null || checks.length == 0) {
            return;
        }
        List<Map<String, Object>> approvalRecordItems = new ArrayList<Map<String, Object>>();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < checks.length; i++) {
            DynamicObject record = checks[i];
            String handlemethod = record.getString("handlemethod");
            String reviewmethod = record.getString("reviewmethod");
            DynamicObjectCollection cols = record.getDynamicObjectCollection("entryentity");
            if (cols == null || cols.size() == 0) {
                return;
            }
            for (DynamicObject row : cols) {
                Map<String, Object> item = new HashMap<>();
                item.put("group", "approved");
                item.put("groupDecisionType", "approve");
                List<Map<String, Object>> childrenItems = new ArrayList<Map<String, Object>>();
                Map<String, Object> childrenItem = new HashMap<>();
                childrenItem.put("openId", row.get("usercheck.useropenid"));
                Long checkId = row.getLong("usercheck.id");
                // Avatars are looked up one user at a time, so each row makes its own service
                // call. A blank path falls back to the default image.
                if (checkId != null) {
                    Map<Long, String> userAvatarPath =
                            UserServiceHelper.getUserAvatarPath(Collections.singletonList(Long.parseLong(checkId.toString())), true);
                    if (StringUtils.isNotEmpty(userAvatarPath.get(checkId))) {
                        childrenItem.put("avatar", userAvatarPath.get(checkId));
                    } else {
                        childrenItem.put("avatar", COMMON_URL);
                    }
                }
                childrenItem.put("userName", row.get("usercheck.name"));
                String messageType = row.getString("messagetype");
                // The result label comes from the message type and the record-level handle and
                // review methods. The decision type becomes "reject" only for an inspection entry
                // whose review method is "3".
                String operation = getOperation(messageType, handlemethod, reviewmethod);
                String decisionType = getDecisionType(messageType, reviewmethod);
                Date currentTime = row.getDate("datetime");
                String timeStr = null;
                if (null != currentTime) {
                    timeStr = dateFormat.format(currentTime);
                }
                childrenItem.put("decisionType", decisionType);
                childrenItem.put("resultName", operation);
                childrenItem.put("time", timeStr);
                childrenItem.put("message", row.get("message"));
                childrenItems.add(childrenItem);
                item.put("children", childrenItems);
                approvalRecordItems.add(item);
            }
        }
        // The control's data and parameters are set only when at least one row was built.
        if (!approvalRecordItems.isEmpty()) {
            ApprovalRecord approvalRecord = this.getControl("approvalrecordap");
            Map<String, Object> parameters = new HashMap<>(1);
            parameters.put("hideMoreChat", true);
            parameters.put("isPC", "true");
            approvalRecord.setParameters(parameters);
            approvalRecord.setData(approvalRecordItems);
        }
    }

    /**
     * 设置审批记录的操作项.
     * 
     * @param messageType 追单类型
     * @param handlemethod 处理方式
     * @param reviewmethod 审核方式
     * @return 操作项的名称
     */
    private String getOperation(String messageType, String handlemethod, String reviewmethod) {
        // The localized pattern's "%s" is filled with a full-width colon. Message type "1" gives
        // the rectification label plus either the appeal or the completed suffix. For example,
        // handle method "2" yields "：整改【申诉】".
        StringBuilder sbOperation = new StringBuilder();
        if ("1".equals(messageType)) {
            sbOperation.append(String.format(ResManager.loadKDString("%s整改", "QualityCheckTaskParentPlugin_19", "ssc-task-formplugin", new Object[0]),
                    "："));
            if ("2".equals(handlemethod)) {
                sbOperation.append(ResManager.loadKDString("【申诉】", "QualityCheckTaskParentPlugin_16", "ssc-task-formplugin", new Object[0]));
            } else {
                sbOperation.append(ResManager.loadKDString("【整改完成】", "QualityCheckTaskParentPlugin_17", "ssc-task-formplugin", new Object[0]));
            }
        } else {
            // Any other message type is labelled by review method "1" to "4". Without a matching
            // review method it is labelled as a plain inspection.
            if ("1".equals(reviewmethod)) {
                sbOperation.append(String.format(ResManager.loadKDString("%s复核【整改通过】", "QualityCheckTaskParentPlugin_20", "ssc-task-formplugin",
                        new Object[0]), "："));
            } else if ("2".equals(reviewmethod)) {
                sbOperation.append(String.format(ResManager.loadKDString("%s复核【申诉通过】", "QualityCheckTaskParentPlugin_21", "ssc-task-formplugin",
                        new Object[0]), "："));
            } else if ("3".equals(reviewmethod)) {
                sbOperation.append(String.format(ResManager.loadKDString("%s复核【退回整改】", "QualityCheckTaskParentPlugin_22", "ssc-task-formplugin",
                        new Object[0]), "："));
            } else if ("4".equals(reviewmethod)) {
                // 复核时将质检点改为质检不合格
                sbOperation.append(String.format(ResManager.loadKDString("%s复核【质检不合格】", "QualityCheckTaskParentPlugin_32", "ssc-task-formplugin",
                        new Object[0]), "："));
            } else {
                sbOperation.append(String.format(ResManager.loadKDString("%s质检", "QualityCheckTaskParentPlugin_23", "ssc-task-formplugin",
                        new Object[0]), "："));
            }
        }
        return sbOperation.toString();
    }

    /**
     * 根据追单类型相应决定意见.
     * 
     * @param messageType 追单类型
     * @param reviewmethod 审核方式
     * @return 决策类型
     */
    private String getDecisionType(String messageType, String reviewmethod) {
        // Example: message type "0" with review method "3" gives "reject". Message type "1" with
        // the same review method stays "approve".
        String decisionType = "approve";
        if ("0".equals(messageType)) {
            if ("3".equals(reviewmethod)) {
                decisionType = "reject";
            }
        }
        return decisionType;
    }

    /**
     * 保存数据.
     * 
     * @param checks 检查点集合
     * @param isSubmit 是否提交
     * @param taskid 抽查任务id
     * @param messagetype 信息类型
     * @param state 状态
     * @return 保存是否成功
     */
    public boolean saveMessage(DynamicObjectCollection checks, boolean isSubmit, long taskid, String messagetype, String state) {
        // Same as the full overload with no tab marker, so point ids and messages come from
        // "pointid" and "checkinfo".
        return this.saveMessage(checks, isSubmit, taskid, messagetype, state, null);
    }

    /**
     * 保存数据，并将追单时填写的信息追加至多维表单中.
     * 
     * @param checks 检查点集合
     * @param isSubmit 是否提交
     * @param taskid 抽查任务id
     * @param messagetype 信息类型
     * @param state 状态
     * @param otherParam 其他参数
     * @return 保存是否成功
     */
    public boolean saveMessage(DynamicObjectCollection checks, boolean isSubmit, long taskid, String messagetype, String state, String otherParam) {
        // Writes one quality message record per grid row, or updates it. rebackcount 1 marks a
        // submit and 0 a save. Returns false only for an empty row collection.
        if (checks == null || checks.size() == 0) {
            return false;
        }
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = Long.valueOf(requestContext.getUserId()); // 当前用户
        List<DynamicObject> newCheckRecords = new ArrayList<DynamicObject>();
        List<DynamicObject> existedCheckRecords = new ArrayList<DynamicObject>();

        Integer rebackcount = (isSubmit == true) ? 1 : 0;// 是否是提交,整改,申诉,审核动作
        Set<Long> pointIds = new HashSet<Long>();
        // The success tab's grid names its point field "pointid1", so otherParam "qcsuccesstab"
        // switches the field read from each row.
        for (DynamicObject dy : checks) {
            // 质检合格页面的id是pointid1
            if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                pointIds.add(dy.getLong("pointid1"));
            } else {
                pointIds.add(dy.getLong("pointid"));
            }
        }
        // Existing records are matched by point, task, message type and the new-message flag 1. On
        // the success tab they are also limited to review method "4", so only a reviewer's change
        // to "not passed" is reused.
        QFilter filterPoint = new QFilter("point", "in", pointIds);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskid);
        QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", Collections.singletonList(messagetype));
        QFilter filterIsNewMessage = new QFilter("entryentity.isnewmessage", "=", 1);
        if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
            QFilter filterReviewMethod = new QFilter("reviewmethod", "=", "4");
            filterPoint.and(filterReviewMethod);
        }
        Map<Long, DynamicObject> messageRecordMap = new HashMap<Long, DynamicObject>();
        Map<Long, DynamicObject> oldMessageRecordMap = new HashMap<Long, DynamicObject>();
        DynamicObject[] dyMessageRecordCol =
                BusinessDataServiceHelper.load("task_qualitymessagerecord", FIELD_QUALITYMESSAGERECORD, new QFilter[] { filterPoint, filterCheck,
                        filterMessageType, filterIsNewMessage });
        if (dyMessageRecordCol != null && dyMessageRecordCol.length > 0) {
            for (DynamicObject item : dyMessageRecordCol) {
                // Keyed by point id. If two records share a point, the later one in the result
                // replaces the earlier.
                messageRecordMap.put(item.getLong("point"), item);
            }
        }
        // During review, records whose entry has the new-message flag 0 are also loaded. The
        // fail-tab branch reads the earlier pass or fail result from them.
        if (TaskStateEnum.REVIEW.getValue().equals(state)) {
            QFilter filterIsOldNewMessage = new QFilter("entryentity.isnewmessage", "=", 0);
            DynamicObject[] dyOldMessageRecordCol =
                    BusinessDataServiceHelper.load("task_qualitymessagerecord", FIELD_QUALITYMESSAGERECORD, new QFilter[] { filterPoint, filterCheck,
                            filterMessageType, filterIsOldNewMessage });
            if (dyOldMessageRecordCol != null && dyOldMessageRecordCol.length > 0) {
                for (DynamicObject item : dyOldMessageRecordCol) {
                    oldMessageRecordMap.put(item.getLong("point"), item);
                }
            }
        }
        long pointid;
        String message = "";
        for (DynamicObject dy : checks) {
            // 质检合格页面的id是pointid1
            if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                pointid = dy.getLong("pointid1");
            } else {
                pointid = dy.getLong("pointid");
            }
            // Rows without a point id are skipped and produce no record.
            if (pointid == 0) {
                continue;
            }
            // A point with no matching record gets a new one, tied to the point and task. New and
            // existing records are saved separately at the end.
            DynamicObject checkRecord = messageRecordMap.get(pointid);
            if (checkRecord == null) {
                checkRecord = BusinessDataServiceHelper.newDynamicObject("task_qualitymessagerecord");
                checkRecord.set("point", pointid);
                checkRecord.set("qualitycheck", taskid);
                newCheckRecords.add(checkRecord);
            } else {
                existedCheckRecords.add(checkRecord);
            }
            // 质检合格页面的信息是checkinfo3
            if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                message = dy.getString("checkinfo3").trim();
            } else {
                message = dy.getString("checkinfo").trim();
            }
            boolean ischeckok;
            TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
            // The state decides what the row writes. Checking stores ischeckok from checksuccess
            // and gives a passed point the default message when none was typed. Rectifying stores
            // handle method "2" for appeal or "1" for done.
            switch (taskState) {
                case CHECKING:
                    ischeckok = false;
                    boolean ispass = dy.getBoolean("checksuccess");
                    if (ispass) {
                        ischeckok = true;
                    }
                    checkRecord.set("ischeckok", ischeckok);
                    checkRecord.set("rebackcount", rebackcount);
                    if (ischeckok) {
                        if (StringUtils.isBlank(message)) {
                            message = ResManager.loadKDString("质检合格", "QualityCheckTaskParentPlugin_18", "ssc-task-formplugin", new Object[0]);
                        }
                    }
                    break;
                case RECTIFYING:
                    String handleMethod = "1";
                    boolean isappeal = dy.getBoolean("checkappeal");
                    boolean ischeckdone = dy.getBoolean("checkdone");
                    if (isappeal) {
                        handleMethod = "2";
                    }
                    // Done is tested after appeal, so ticking both stores "1", and ticking neither
                    // also stores "1".
                    if (ischeckdone) {
                        handleMethod = "1";
                    }
                    checkRecord.set("handlemethod", handleMethod);
                    checkRecord.set("rebackcount", rebackcount);
                    break;
                // In review, the success tab stores ischeckok as the inverse of checknopass. The
                // fail tab copies ischeckok from the earlier record, so the earlier record for the
                // point has to exist in that map.
                case REVIEW:
                    checkRecord.set("rebackcount", rebackcount);
                    // 质检合格页面的保存信息特殊点
                    if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                        checkRecord.set("ischeckok", !dy.getBoolean("checknopass"));
                        message = this.setQcSuccessTabCheckRecord(message, dy, checkRecord);
                    } else {
                        DynamicObject oldCheckRecord = oldMessageRecordMap.get(pointid);
                        ischeckok = oldCheckRecord.getBoolean("ischeckok");
                        // 保存到原来的状态(合格还是不合格)
                        checkRecord.set("ischeckok", ischeckok);
                        message = this.setQcFailTabCheckRecord(message, dy, checkRecord);
                    }
                    break;
                default:
                    break;
            }
            // Only the first entry of a record is written to. An empty collection gets one new
            // entry. A null collection leaves the record without an entry, and no message is
            // stored.
            DynamicObjectCollection objEntrys = (DynamicObjectCollection) checkRecord.get("entryentity");
            DynamicObject objentry = null;
            boolean isNew;
            if (objEntrys == null) {
                isNew = true;
            } else if (objEntrys.size() == 0) {
                objentry = new DynamicObject(objEntrys.getDynamicObjectType());
                isNew = true;
            } else {
                objentry = objEntrys.get(0);
                isNew = false;
            }
            // Each write stamps the current time and user and sets the new-message flag to 1.
            // These are the fields that later loads, updateMessageState and deleteMessage filter
            // on.
            if (objentry != null) {
                objentry.set("message", message);
                objentry.set("datetime", new Date());
                objentry.set("messagetype", messagetype);
                objentry.set("usercheck", currentUserId);
                objentry.set("isnewmessage", 1);
                if (isNew) {
                    objEntrys.add(objentry);
                }
            }
        }
        // New and existing records are saved in two separate calls. The method returns true once
        // both have been issued.
        if (newCheckRecords.size() > 0) {
            DynamicObject[] newCheckRecordsArray = new DynamicObject[newCheckRecords.size()];
            SaveServiceHelper.save(newCheckRecords.toArray(newCheckRecordsArray));
        }
        if (existedCheckRecords.size() > 0) {
            DynamicObject[] existedCheckRecordsArray = new DynamicObject[existedCheckRecords.size()];
            SaveServiceHelper.save(existedCheckRecords.toArray(existedCheckRecordsArray));
        }
        return true;
    }

    /**
     * 设置质检合格页面的审核方式.
     * 
     * @param message 追单信息内容
     * @param dy 新明细实体
     * @param checkRecord 质检记录实体
     * @return 组装好的追单信息
     */
    private String setQcSuccessTabCheckRecord(String message, DynamicObject dy, DynamicObject checkRecord) {
        // 质检合格页面只处理改为不合格的审核方式
        boolean checknopass = dy.getBoolean("checknopass");
        // Only a ticked "not passed" changes the record, setting review method "4" and a default
        // message when none was typed. Leaving it unticked keeps the record's current review
        // method.
        if (checknopass) {
            if (StringUtils.isBlank(message)) {
                message = ResManager.loadKDString("质检不合格。", "QualityCheckTaskParentPlugin_31", "ssc-task-formplugin", new Object[0]);
            }
            checkRecord.set("reviewmethod", "4");
        }
        return message;
    }

    /**
     * 设置整改或者申诉质检不合格页面的审核方式.
     * 
     * @param message 整改或者申诉追单信息内容
     * @param dy 新明细实体
     * @param checkRecord 质检记录实体
     * @return 组装好的追单信息
     */
    private String setQcFailTabCheckRecord(String message, DynamicObject dy, DynamicObject checkRecord) {
        // Starts from "3" (send back). A ticked pass gives "2" for an appeal handle method or "1"
        // otherwise, with a default message when none was typed. A ticked send-back forces "3"
        // even when pass is also ticked.
        String reviewmethod = "3";
        boolean ispass = dy.getBoolean("checkpass");
        boolean isreback = dy.getBoolean("checkreback");
        String handlemethod = dy.getString("handlemethod");

        if (ispass) {
            if ("2".equals(handlemethod)) {
                reviewmethod = "2";
                if (StringUtils.isBlank(message)) {
                    message = ResManager.loadKDString("申诉通过。", "QualityCheckTaskParentPlugin_24", "ssc-task-formplugin", new Object[0]);
                }
            } else {
                reviewmethod = "1";
                if (StringUtils.isBlank(message)) {
                    message = ResManager.loadKDString("整改通过。", "QualityCheckTaskParentPlugin_25", "ssc-task-formplugin", new Object[0]);
                }
            }
        }
        if (isreback) {
            reviewmethod = "3";
        }
        checkRecord.set("reviewmethod", reviewmethod);
        return message;
    }

    /**
     * 更新信息状态.
     * 
     * @param checks 检查点集合
     * @param taskid 抽查任务id
     * @param messagetype 信息类型
     * @param state 状态
     * @param changeData 修改的数据
     * @return 修改是否成功
     */
    public boolean updateMessageState(DynamicObjectCollection checks, long taskid, String messagetype, String state,
            Map<String, Object> changeData) {
        // Same as the full overload without a tab marker, so each row's point id is read from
        // "pointid".
        return this.updateMessageState(checks, taskid, messagetype, state, changeData, null);
    }

    /**
     * 更新信息状态.
     * 
     * @param checks 检查点集合
     * @param taskid 抽查任务id
     * @param messagetype 信息类型
     * @param state 状态
     * @param changeData 修改的数据
     * @param otherParam 其他参数
     * @return 修改是否成功
     */
    public boolean updateMessageState(DynamicObjectCollection checks, long taskid, String messagetype, String state,
            Map<String, Object> changeData, String otherParam) {
        // A null change map returns false, just as empty rows do.
        if (checks == null || checks.size() == 0 || changeData == null) {
            return false;
        }
        List<DynamicObject> updateMessageList = new ArrayList<DynamicObject>();

        long pointid;
        for (DynamicObject dy : checks) {
            // 质检合格页面的id是pointid1
            if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                pointid = dy.getLong("pointid1");
            } else {
                pointid = dy.getLong("pointid");
            }
            if (pointid == 0) {
                continue;
            }
            // Each row loads its own current record (new-message flag 1) for the point, task and
            // message type. Points with no such record are skipped.
            QFilter filterPoint = new QFilter("point", "=", pointid);
            QFilter filterCheck = new QFilter("qualitycheck", "=", taskid);
            QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", Collections.singletonList(messagetype));
            QFilter filterIsNewMessage = new QFilter("entryentity.isnewmessage", "=", 1);

            // The change map controls the update: "otherFilter" is a QFilter added to the point
            // filter, "updateCheckResult" recomputes ischeckok, and "isnewmessage" replaces the
            // first entry's flag.
            if (changeData.get("otherFilter") != null) {
                QFilter otherFilter = (QFilter) changeData.get("otherFilter");
                filterPoint.and(otherFilter);
            }

            DynamicObject checkRecord =
                    BusinessDataServiceHelper.loadSingle("task_qualitymessagerecord", FIELD_QUALITYMESSAGERECORD, new QFilter[] { filterPoint,
                            filterCheck, filterMessageType, filterIsNewMessage });
            if (checkRecord == null) {
                continue;
            }

            Object updateCheckResult = changeData.get("updateCheckResult");
            if (updateCheckResult != null && (boolean) updateCheckResult) {
                boolean isPass;
                boolean hasRectifyCompleted;
                // 质检合格页面要单独判断
                if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                    boolean checknopass = dy.getBoolean("checknopass");
                    checkRecord.set("ischeckok", !checknopass);
                } else {
                    // A ticked pass gives ischeckok true unless hasRectifyCompleted reports a
                    // completed rectification for the point, in which case it is false. An
                    // unticked pass gives false.
                    isPass = dy.getBoolean("checkpass");
                    if (isPass) {
                        hasRectifyCompleted = QualityCheckSchemeUtil.hasRectifyCompleted(taskid, pointid);
                        if (hasRectifyCompleted) {
                            checkRecord.set("ischeckok", false);
                        } else {
                            checkRecord.set("ischeckok", true);
                        }
                    } else {
                        checkRecord.set("ischeckok", false);
                    }
                }
            }
            DynamicObjectCollection objEntrys = (DynamicObjectCollection) checkRecord.get("entryentity");
            // A record without entries is not added to the save list, so any ischeckok change made
            // to it above is dropped.
            if (objEntrys == null || objEntrys.size() == 0) {
                continue;
            }
            DynamicObject objentry = objEntrys.get(0);
            Object isnewmessage = changeData.get("isnewmessage");
            if (isnewmessage != null) {
                objentry.set("isnewmessage", isnewmessage);
            }
            updateMessageList.add(checkRecord);
        }
        // Returns true only when at least one record was saved.
        if (updateMessageList.size() > 0) {
            DynamicObject[] needUpdateArray = new DynamicObject[updateMessageList.size()];
            updateMessageList.toArray(needUpdateArray);
            SaveServiceHelper.save(needUpdateArray);
            return true;
        }
        return false;
    }

    /**
     * 保存抽查任务信息.
     * 
     * @param taskId 抽查任务id
     * @param personid 人员id
     * @param pooltype 任务池
     * @param state 状态
     * @param orignalperson 原处理人
     * @param reformperson 整改人
     */
    public void saveTask(long taskId, long personid, String pooltype, String state, String orignalperson, String reformperson) {
        // Moves the task to the given handler, pool and state and stamps the check time. A missing
        // task returns without saving.
        QFilter filterId = new QFilter("id", "=", taskId);
        DynamicObject task = BusinessDataServiceHelper.loadSingle("task_task",
                "id,personid,pooltype,state,qualitystate,orignalperson,reformperson,qualitychecktime,qualityresult", new QFilter[] { filterId });
        if (task == null) {
            return;
        }
        task.set("personid", personid);
        task.set("pooltype", pooltype);
        task.set("state", state);
        task.set("qualitychecktime", new Date());
        // Blank original-person or reformer arguments leave the stored references as they are.
        if (StringUtils.isNotBlank(orignalperson)) {
            task.set("orignalperson", Long.valueOf(orignalperson));
        }
        if (StringUtils.isNotBlank(reformperson)) {
            task.set("reformperson", Long.valueOf(reformperson));
        }
        // qualityresult is 1 when every check point's latest inspection record is a success for
        // the cached sample library, and 0 otherwise, including when no library id is cached.
        String sampraryLibId = this.getPageCache().get("sampraryLibId");
        if (this.isQualityTaskSuccess(taskId, sampraryLibId)) {
            task.set("qualityresult", 1);
        } else {
            task.set("qualityresult", 0);
        }
        SaveServiceHelper.save(new DynamicObject[] { task });
    }

    /**
     * 获取抽查任务.
     * 
     * @param taskId 任务id
     * @param qualitysamplelibraryId 抽查库id
     * @return 抽查任务
     */
    public DynamicObject getTask(long taskId, long qualitysamplelibraryId) {
        // Both the id and the sample library must match, otherwise null is returned.
        QFilter filterId = new QFilter("id", "=", taskId);
        QFilter filterqualitysamplelibrary = new QFilter("qualitysamplelibrary", "=", qualitysamplelibraryId);
        DynamicObject task = BusinessDataServiceHelper.loadSingle("task_task", "id,personid,pooltype,qualitystate,orignalperson,reformperson",
                new QFilter[] { filterId, filterqualitysamplelibrary });
        return task;

    }

    /**
     * These methods pass straight through to QualityTaskHelper or QualityCheckSchemeUtil and add
     * no checks of their own.
     */
    public Object saveQualityHistoryTask(long taskId) {
        return QualityTaskHelper.saveQualityHistoryTask(taskId);
    }

    public boolean updateMessageRecord(long taskId, Map<String, Object> changeData) {
        return QualityTaskHelper.updateMessageRecord(taskId, changeData);

    }

    public boolean updateAttachmentsRecord(long taskId, Map<String, Object> changeData) {
        return QualityTaskHelper.updateAttachmentsRecord(taskId, changeData);
    }

    public boolean deleteCompleteTask(long taskId) {
        return QualityTaskHelper.deleteCompleteTask(taskId);
    }

    public Object insertQualityTaskHistory(long taskId) {
        // Copies a task in the complete pool into a new task history record and returns the new
        // primary key, or null when the save returns nothing. The task has to exist in that pool,
        // because the loaded object is read without a null check.
        QFilter fiterTaskId = new QFilter("id", "=", taskId);
        QFilter fiterPoolType = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        String selectFields =
                "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg,"
                        + "apprevalmessage,taskcreatetime,imageuploadtime,receivetime,completetime,personid,tasklevelid,imageok,flagmsg,"
                        + "autoprocess,pooltype,expirestate,bizdata_tag,billid,billlongid,procinstid,coefficient,unpassreasondesc,"
                        + "qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime,sysbillid,"
                        + "multistate,level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,"
                        + "flowbackstgid,waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,"
                        + "reverseoprt,oprt,orglongnumber,sourcetaskid,autoprocessforcheck,matchrule,firstreceivetime,firstcostwaittime,pausewaittime";
        DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields, new QFilter[] { fiterTaskId, fiterPoolType });
        DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
        // Most fields are copied as they are. Reference fields such as the sample library,
        // original person and reformer are copied by their ".id" values.
        historyTask.set("sourcetaskid", taskData.get("sourcetaskid"));
        // subject写入任务标题
        historyTask.set("subject", taskData.get("subject"));
        historyTask.set("billno", taskData.get("billno"));
        historyTask.set("state", taskData.get("state"));
        historyTask.set("innermsg", taskData.get("innermsg"));
        historyTask.set("billnumber", taskData.get("billnumber"));
        historyTask.set("apprevalmessage", taskData.get("apprevalmessage"));
        // 将当前日期填写到完成时间
        historyTask.set("completetime", new java.util.Date());
        historyTask.set("receivetime", taskData.get("receivetime"));
        historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
        historyTask.set("personid", taskData.get("personid"));
        historyTask.set("usergroup", taskData.get("usergroup"));
        historyTask.set("tasklevelid", taskData.get("tasklevelid"));
        historyTask.set("imageok", taskData.get("imageok"));
        historyTask.set("flagmsg", taskData.get("flagmsg"));
        historyTask.set("autoprocess", taskData.get("autoprocess"));
        historyTask.set("pooltype", taskData.get("pooltype"));
        historyTask.set("expirestate", taskData.get("expirestate"));
        historyTask.set("creator", taskData.get("creator"));
        historyTask.set("sscid", taskData.get("sscid"));
        historyTask.set("tasktypeid", taskData.get("tasktypeid"));
        historyTask.set("billtype", taskData.get("billtype"));
        historyTask.set("orgid", taskData.get("orgid"));
        historyTask.set("createtime", taskData.get("taskcreatetime"));
        historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
        historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
        historyTask.set("costwaittime", taskData.get("costwaittime"));
        historyTask.set("firstcostwaittime", taskData.get("firstcostwaittime"));
        historyTask.set("pausewaittime", taskData.get("pausewaittime"));
        historyTask.set("resttime", taskData.get("resttime"));
        historyTask.set("bizdata_tag", taskData.get("bizdata_tag"));
        historyTask.set("billid", taskData.get("billid"));
        historyTask.set("billlongid", taskData.get("billlongid"));
        historyTask.set("procinstid", taskData.get("procinstid"));
        historyTask.set("coefficient", taskData.get("coefficient"));
        // 退单原因
        historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
        historyTask.set("qualitystate", taskData.get("qualitystate"));
        // 质量抽查方案
        historyTask.set("qualitysamplelibrary", taskData.get("qualitysamplelibrary.id"));
        historyTask.set("orignalperson", taskData.get("orignalperson.id"));
        historyTask.set("reformperson", taskData.get("reformperson.id"));
        historyTask.set("qualityresult", taskData.get("qualityresult"));
        historyTask.set("qualitychecktime", taskData.get("qualitychecktime"));
        historyTask.set("sysbillid", taskData.get("sysbillid"));
        historyTask.set("multistate", taskData.get("multistate"));
        historyTask.set("level", taskData.get("level"));
        historyTask.set("extenderp", taskData.get("extenderp"));
        historyTask.set("source", taskData.get("source"));
        historyTask.set("auditor", taskData.get("auditor"));
        historyTask.set("assignid", taskData.get("assignid"));
        historyTask.set("oldtaskstate", taskData.get("oldtaskstate"));
        historyTask.set("recyclestate", taskData.get("recyclestate"));
        historyTask.set("unpassreasonid", taskData.get("unpassreasonid"));
        historyTask.set("info", taskData.get("info"));
        historyTask.set("consignerid", taskData.get("consignerid"));
        historyTask.set("flowbackstgid", taskData.get("flowbackstgid"));
        historyTask.set("waittime", taskData.get("waittime"));
        historyTask.set("pausewaittime", taskData.getDate("pausewaittime"));
        historyTask.set("rescanwaittime", taskData.getDate("rescanwaittime"));
        historyTask.set("allocatecount", taskData.get("allocatecount"));
        historyTask.set("islastaudit", taskData.get("islastaudit"));
        historyTask.set("hasallocated", taskData.get("hasallocated"));
        historyTask.set("createruleid", taskData.get("createruleid"));
        historyTask.set("imagenumber", taskData.get("imagenumber"));
        historyTask.set("reverseoprt", taskData.get("reverseoprt"));
        historyTask.set("oprt", taskData.get("oprt"));
        historyTask.set("orglongnumber", taskData.get("orglongnumber"));
        historyTask.set("autoprocessforcheck", taskData.get("autoprocessforcheck"));
        // 匹配规则
        historyTask.set("matchrule", taskData.get("matchrule"));
        // The first element of the save result is read as the saved history object to get its
        // primary key.
        Object[] ret = SaveServiceHelper.save(new DynamicObject[] { historyTask });
        if (ret != null && ret.length > 0) {
            DynamicObject newTask = (DynamicObject) ret[0];
            return newTask.getPkValue();
        }
        return null;
    }

    private void viewphoto() {
        // Completed checks read the image number from task history, and all others from the live
        // task. The image opens with edit flag "0".
        String billID = this.getPageCache().get("billID");
        String billtype = this.getPageCache().get("metadatatType");
        String taskid = this.getPageCache().get("taskid");
        String state = this.getPageCache().get("state");
        boolean isHistory = TaskStateEnum.QUA_CHECK_COMPLETED.getValue().equals(state);
        DynamicObject dataTask = TaskQueryServiceHelper.getDataTask(taskid, isHistory);
        String imageNumber = dataTask.getString("imagenumber");

        String isEdit = "0";
        SscImageServiceHelper.viewphoto(imageNumber, billID, billtype, this.getView(), isEdit);
    }

    /**
     * These three calls pass straight through to QualityCheckSchemeUtil for the given sample
     * library.
     */
    public boolean changeQualitySampleLib(long sampleLibId, Map<String, Object> changeData) {
        return QualityCheckSchemeUtil.changeQualitySampleLib(sampleLibId, changeData);

    }

    public boolean isCompleteQualityCheckLibrary(long sampleLibId) {
        return QualityCheckSchemeUtil.isCompleteQualityCheckLibrary(sampleLibId);
    }

    public boolean isExistToDoQualityCheckTask(long sampleLibId) {
        return QualityCheckSchemeUtil.isExistToDoQualityCheckTask(sampleLibId);
    }

    /**
     * 设置当前质检点的记录详情标题
     */
    public void initPointName() {
        // Sets the detail title from the current row of the first non-empty grid, checked in order
        // fail, rectify-passed, success. Each grid keeps its name in a different field: "name",
        // "name2" or "name1".
        IDataModel model = this.getModel();
        DynamicObjectCollection failChecks = model.getEntryEntity("entryentityfail");
        if (failChecks != null && failChecks.size() > 0) {
            int index = model.getEntryCurrentRowIndex("entryentityfail");
            Object cpName = model.getValue("name", index);
            // A null name on the chosen grid leaves the title unchanged, and the later grids are
            // not checked.
            if (null != cpName) {
                model.setValue("cpname",
                        String.format(ResManager.loadKDString("%s质检记录详情：", "QualityCheckTaskParentPlugin_29", "ssc-task-formplugin", new Object[0]),
                                cpName));
            }
            return;
        }
        DynamicObjectCollection reformChecks = model.getEntryEntity("entryentityreform");
        if (reformChecks != null && reformChecks.size() > 0) {
            int index = model.getEntryCurrentRowIndex("entryentityreform");
            Object cpName = model.getValue("name2", index);
            if (null != cpName) {
                model.setValue("cpname",
                        String.format(ResManager.loadKDString("%s质检记录详情：", "QualityCheckTaskParentPlugin_29", "ssc-task-formplugin", new Object[0]),
                                cpName));
            }
            return;
        }
        DynamicObjectCollection successChecks = model.getEntryEntity("entryentitysuccess");
        if (successChecks != null && successChecks.size() > 0) {
            int index = model.getEntryCurrentRowIndex("entryentitysuccess");
            Object cpName = model.getValue("name1", index);
            if (null != cpName) {
                model.setValue("cpname",
                        String.format(ResManager.loadKDString("%s质检记录详情：", "QualityCheckTaskParentPlugin_29", "ssc-task-formplugin", new Object[0]),
                                cpName));
            }
            return;
        }
    }

    /**
     * 获取第一个质检点的详细信息
     */
    public void initFirstQualityAdvice() {
        // Picks the first non-empty grid in the same order and loads the record timeline of its
        // first row. The suffix "", "2" or "1" builds the point field name, for example "pointid1"
        // for the success grid.
        IDataModel model = this.getModel();
        DynamicObjectCollection checks = null;
        String index = "";
        checks = model.getEntryEntity("entryentityfail");
        if (checks == null || checks.size() == 0) {
            checks = model.getEntryEntity("entryentityreform");
            index = "2";
        }
        if (checks == null || checks.size() == 0) {
            checks = model.getEntryEntity("entryentitysuccess");
            index = "1";
        }
        if (checks == null || checks.size() == 0) {
            return;
        }
        String taskId = this.getPageCache().get("taskid");
        DynamicObject check = checks.get(0);
        String pointName = String.format("pointid%s", index);
        long point = check.getLong(pointName);
        // Message types "0", "1" and "2" are all shown, so inspection, rectification and review
        // entries appear together.
        this.initCheckRecord(point, Long.parseLong(taskId), Arrays.asList("0", "1", "2"));
    }

    /**
     * 初始化定位到那个tab
     */
    public void initSelectTab() {
        // Activates the fail tab when it has rows, otherwise the rectify-passed tab when it has
        // rows. In any other case the success tab is activated whenever its collection exists,
        // even with no rows.
        IDataModel model = this.getModel();
        Tab tabap = this.getControl("tabap");
        String selectTabPage = "";
        DynamicObjectCollection checks = model.getEntryEntity("entryentityfail");
        if (checks != null && checks.size() != 0) {
            selectTabPage = "qcfailtab";
        } else {
            checks = model.getEntryEntity("entryentityreform");
        }
        if (StringUtils.isNotBlank(selectTabPage)) {
            tabap.activeTab(selectTabPage);
            return;
        }
        if (checks != null && checks.size() != 0) {
            selectTabPage = "qcreformpasstab";
        } else {
            checks = model.getEntryEntity("entryentitysuccess");
        }
        if (StringUtils.isNotBlank(selectTabPage)) {
            tabap.activeTab(selectTabPage);
            return;
        }
        if (checks != null) {
            selectTabPage = "qcsuccesstab";
        }
        if (StringUtils.isNotBlank(selectTabPage)) {
            tabap.activeTab(selectTabPage);
            return;
        }
    }

    /**
     * 保存质检附件.
     * 
     * @param attachemnts 附件集合
     * @param taskId 抽查任务id
     * @param formId 单据id
     * @param pointId 质检点id
     * @return 是否保存成功
     */
    public boolean saveAttachmentsExt(DynamicObjectCollection attachemnts, long taskId, String formId, long pointId) {
        // Keeps one attachment record per task and point and brings its entries in line with the
        // given attachments. The page's temporary uploads are saved first.
        if (attachemnts == null || attachemnts.size() == 0) {
            return false;
        }
        AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = Long.valueOf(requestContext.getUserId()); // 当前用户
        QFilter filterTaskId = new QFilter("taskid", "=", taskId);
        QFilter filterPointId = new QFilter("pointid", "=", pointId);
        filterTaskId.and(filterPointId);
        DynamicObject dyAttachment = BusinessDataServiceHelper.loadSingle("task_qcattachment", selectAttachmentFields, filterTaskId.toArray());
        if (dyAttachment == null) {
            dyAttachment = BusinessDataServiceHelper.newDynamicObject("task_qcattachment");
            dyAttachment.set("taskid", taskId);
            dyAttachment.set("pointid", pointId);
        }
        DynamicObjectCollection objEntrys = (DynamicObjectCollection) dyAttachment.get("entryentity");
        Set<Long> allNewEntryIds = new HashSet<Long>();
        // Example: stored ids {10, 11} and incoming {11, 12}. Entry 11 gets a new modify time, 12
        // is added with the form id, time and user, and 10 is removed by the pass below.
        for (DynamicObject item : attachemnts) {
            long attachmentid = item.getLong("fbasedataid_id");
            boolean isNew = true;
            if (objEntrys != null && objEntrys.size() > 0) {
                for (DynamicObject entry : objEntrys) {
                    long attachmentid2 = entry.getLong("attachmentid");
                    if (attachmentid2 == attachmentid) {
                        isNew = false;
                        entry.set("modifytime", new Date());
                        break;
                    }
                }
            }
            if (isNew) {
                DynamicObject objentry = new DynamicObject(objEntrys.getDynamicObjectType());
                objentry.set("taskformid", formId);
                objentry.set("createtime", new Date());
                objentry.set("attachmentid", attachmentid);
                objentry.set("userid", currentUserId);
                objEntrys.add(objentry);
            }
            allNewEntryIds.add(attachmentid);
        }
        // The iterator is used so entries can be removed while the stored collection is walked.
        if (objEntrys != null && objEntrys.size() > 0) {
            Iterator<DynamicObject> iterator = objEntrys.iterator();
            while (iterator.hasNext()) {
                long id = iterator.next().getLong("attachmentid");
                if (!allNewEntryIds.contains(id)) {
                    iterator.remove();
                }
            }
        }
        dyAttachment.set("entryentity", objEntrys);
        SaveServiceHelper.save(new DynamicObject[] { dyAttachment });
        return true;
    }

    /**
     * 得到附件id.
     * 
     * @param taskId 抽查任务id
     * @param formIds 单据集合id
     * @param pointIds 质检点id集合
     * @return 附件id
     */
    public Object[] getAttachmentId(long taskId, List<String> formIds, List<Long> pointIds) {
        // A non-empty point list narrows the record to those points. Only one record is loaded,
        // and its entry attachment ids are returned in entry order, or null when there is no
        // record or it has no entries.
        QFilter filterId = new QFilter("taskid", "=", taskId);
        if (pointIds != null && pointIds.size() > 0) {
            QFilter filterPointId = new QFilter("pointid", "in", pointIds);
            filterId.and(filterPointId);
        }
        DynamicObject dyAttachment =
                BusinessDataServiceHelper.loadSingle("task_qcattachment", "entryentity.attachmentid", filterId.toArray());
        if (dyAttachment == null) {
            return null;
        } else {
            DynamicObjectCollection cols = dyAttachment.getDynamicObjectCollection("entryentity");
            if (cols == null || cols.size() == 0) {
                return null;
            }
            Object[] ret = new Object[cols.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = cols.get(i).get("attachmentid");
            }
            return ret;
        }
    }

    /**
     * 设置控件状态.
     * 
     * @param flag flag
     * @param type type
     */
    public void setPageControlState(boolean flag, String type) {
        // The state code picks which attachment and reformer fields follow the flag. Save and
        // submit visibility follows the flag for every state, including codes not listed here.
        IFormView view = this.getView();
        if (TaskStateEnum.CHECKING.getValue().equals(type)) {
            view.setEnable(flag, new String[] { "reformperson", "qcattachment" });
        } else if (TaskStateEnum.RECTIFYING.getValue().equals(type)) {
            view.setEnable(flag, new String[] { "rectifyattachment" });
        } else if (TaskStateEnum.REVIEW.getValue().equals(type)) {
            view.setEnable(flag, new String[] { "qcattachment", "rectifyattachment" });
        }
        view.setVisible(flag, new String[] { "save", "checksubmit" });
    }

    /**
     * True only when the stored task state is one of the three pause states. A missing task gives
     * false.
     */
    public boolean isPendingState(Long taskId) {
        QFilter filterId = new QFilter("id", "=", taskId);
        DynamicObject task = BusinessDataServiceHelper.loadSingle("task_task", "state", new QFilter[] { filterId });
        if (task == null) {
            return false;
        }
        String state = task.getString("state");
        List<String> pauseStateList =
                Arrays.asList(TaskStateEnum.PAUSE_CHECKING.getValue(), TaskStateEnum.PAUSE_RECTIFYING.getValue(),
                        TaskStateEnum.PAUSE_REVIEW.getValue());
        if (pauseStateList.contains(state)) {
            return true;
        }
        return false;
    }

    /**
     * Embedded bills are shown in the iframe through an ERP URL, and all others open as a child
     * form.
     */
    private void openBillView(String billID, String bindform, Long taskid, String bizdata, boolean isembed, boolean disableBillType) {
        if (isembed) {
            openEmbedView(billID);
        } else {
            openNextBillView(billID, bindform, taskid, bizdata, disableBillType);
        }
    }

    /**
     * Opens the audited bill in the "billcontainer" panel with extra plugins that hide or control
     * its buttons. The task, bill, license-skip, bill-type lock and cached button configuration
     * are passed along.
     */
    private void openNextBillView(String billID, String bindform, Long taskid, String bizdata, boolean disableBillType) {
        // 打开审单单据的form
        BillShowParameter parameter = new BillShowParameter();

        if (bizdata != null) {
            parameter.getCustomParams().put("bizdata", bizdata);
        }
        parameter.setPkId(billID);
        parameter.setFormId(bindform);
        // 在billcontainer容器中打开单据界面
        parameter.getOpenStyle().setTargetKey("billcontainer");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);

        // The status is set twice, and the later VIEW setting together with the VIEW bill status
        // is what the child form receives.
        parameter.setStatus(OperationStatus.EDIT);
        // isIgnoreLicense为TRUE表示忽略license的校验
        parameter.setCustomParam("taskID", taskid);
        parameter.setCustomParam("billID", billID);
        parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
        parameter.setCustomParam("disableBillType", disableBillType);
        // 质检任务，打开单据界面按钮权限控制处理参数
        parameter.setCustomParam("isQualityTask", true);
        parameter.setCustomParam("billAttributeConfig", this.getPageCache().get("billAttributeConfig"));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.setHasRight(true);
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillFormShowCustomerPlugin");
        // 质检的时候，隐藏工具栏
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.QualityCheckHideToolBarPlugin");
        // 质检的时候，根据类型需要隐藏或者显示一些按钮
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillAttributeControlV2FormPlugin");
        // Marks the page as not loaded so itemClick refuses actions, and caches the child page id
        // that doBillOperator, executeOperate and the flowchart code use to reach the child view.
        this.getPageCache().put("SSC_FORM_ISLOAD", "true");
        this.getPageCache().put("sompageid", parameter.getPageId());
        this.getView().showForm(parameter);
    }

    private void setEmbedViewVisible(){
        if (!isEmbedBill()) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "iframeap"});
        }
    }

    /**
     * A missing isembed parameter counts as false.
     */
    private boolean isEmbedBill(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParam("isembed") == null ? false : (Boolean) formShowParameter.getCustomParam("isembed");
    }

    private void openEmbedView(String billID){
        // Embedded bills mark the page as loaded at once, so itemClick accepts clicks right away.
        // A completed check asks the ERP for the history view URL.
        this.getPageCache().put("SSC_FORM_ISLOAD", "false");
        String taskID = this.getPageCache().get("taskid");
        String state = this.getPageCache().get("state");
        TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
        boolean isHis = false;
        if (TaskStateEnum.QUA_CHECK_COMPLETED == taskState) {
            isHis = true;
        }
        String extUrl = this.getExtUrl(billID, taskID, isHis);
        IFrame frame = this.getControl("iframeap");
        frame.setSrc(extUrl);
    }

    private String getExtUrl(String billID, String taskID, boolean isHis) {
        // The ERP-specific facade builds the embedded view URL from the bill id, task id and
        // history flag.
        TaskFacade taskFacade = ErpFactory.getTaskFacade(this.getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.QualityCheckTaskParentPlugin.getExtUrl getEmbedViewUrl billID : "
                + billID + ";" + " taskID: " + taskID + "; isHis:" + isHis);
        String extUrl = taskFacade.getEmbedViewUrl(billID,taskID,isHis);
        log.info("kd.ssc.task.formplugin.QualityCheckTaskParentPlugin.getExtUrl getEmbedViewUrl end");
        return extUrl;
    }

    private String getErpNumberAndCacheBindNum() {
        // On the first call the ERP number and the bound bill number of the cached bill type are
        // queried and cached, and later calls return the cached lowercase ERP number without a
        // query.
        String erpNumber = this.getPageCache().get("erpNumber");
        if (this.getPageCache().get("erpNumber") != null) {
            return erpNumber;
        }
        String billtypeidStr = this.getPageCache().get("billtypeid");
        long billtypeid = Long.parseLong(billtypeidStr);
        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill",
                "id,externalerp.id,externalerp.number,bindbill.number",
                new QFilter[] { new QFilter("id", "=", billtypeid) });
        erpNumber = (String) billType.get("externalerp.number");
        String bindbillNumber = (String) billType.get("bindbill.number");
        this.getPageCache().put("erpNumber", erpNumber.toLowerCase());
        this.getPageCache().put("bindbillNumber", bindbillNumber);
        return erpNumber.toLowerCase();
    }

    private boolean isHisTask() {
        // True when a positive sourcetaskid parameter is present, for example "1001". That value
        // is what initAuditRecord passes as isHist.
        Object sourcetaskid = this.getView().getFormShowParameter().getCustomParam("sourcetaskid");
        return (sourcetaskid != null && Long.parseLong(sourcetaskid.toString()) > 0) ? true : false;
    }

    private void initApprovalHandleMsg(FormShowParameter formShowParameter) {
        // Copies the opinion and inner message passed by the opener. initControlsState has already
        // made both fields read-only.
        String apprevalmessage = (String) formShowParameter.getCustomParam("apprevalmessage");
        String innermsg = (String) formShowParameter.getCustomParam("innermsg");

        IDataModel dataModel = this.getModel();
        dataModel.setValue("opinion", apprevalmessage);
        dataModel.setValue("innermsg", innermsg);
    }

    private void initAuditRecord(Long taskId, Long billTypeId) {
        boolean isHist = isHisTask();

        // The audit record form for the source task is opened as the parameter built by
        // TaskApproveUtil describes. The pause record control is then filled with the pause groups
        // for the same task.
        FormShowParameter paramEdit = TaskApproveUtil.setAuditRecord(taskId, billTypeId, isHist);
        this.getView().showForm(paramEdit);

        List<IApprovalRecordGroup> approvalRecordGroups = TaskApproveUtil.setPauseRecord(taskId, isHist);
        Map<String, Object> params = new HashMap<>(1);
        params.put("isPC", "true");
        this.<ApprovalRecord> getControl("pauserecordap").setParameters(params);
        this.<ApprovalRecord> getControl("pauserecordap").setArData(approvalRecordGroups);
    }

    /**
     * 处理人和当前登录人是否一致
     * 
     * @return true-一致，false-不一致
     */
    private boolean isSamePerson(String personid) {
        // Compares the logged-in user id with the handler id as strings. A null or different
        // handler id gives false, and false hides the processing buttons.
        String userId = RequestContext.get().getUserId();
        log.info(String.format("isFromWaiteTrackedState(), userId = %s, personid = %s", userId, personid));
        if (StringUtils.isNotEmpty(userId) && userId.equals(personid)) {
            return true;
        }
        return false;

    }

    /**
     * 打开质检暂停原因确认框.
     * 
     * @param taskId 暂停任务
     */
    public void openQualityPendingDialog(Long taskId) {

        // A null task id opens nothing. Otherwise the pause reason form opens as a modal with a
        // one-element task id list, and its result comes back through the close callback
        // "action_quality_pause".
        if (taskId == null) {
            return;
        }
        List<Long> taskIds = new ArrayList<Long>(8);
        taskIds.add(taskId);

        IFormView view = this.getView();

        FormShowParameter para = new FormShowParameter();
        // 质检暂停原因选择界面
        para.setFormId("task_qcpendingreasonsel");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        para.setCloseCallBack(new CloseCallBack(this, "action_quality_pause"));
        para.setCustomParam("taskIds", taskIds);

        view.showForm(para);
    }


    /**
     * 在单据子界面上执行操作
     * 
     * @param entityName
     * @param operateType
     */
    private void executeOperate(String entityName, String operateType) {
        // Runs an operation on the child bill view without its plugins. When no matching operation
        // key is found, the type itself is invoked as the key. When a key is found, the permission
        // item is set to the entity first. sendFormAction then sends the child view's changes to
        // the client.
        IFormView subView =
                this.getView()
                        .getViewNoPlugin(this.getPageCache().get("sompageid"));
        String operateKey = findOperate(entityName, operateType);
        if (operateKey == null) {
            subView.invokeOperation(operateType);
            this.getView().sendFormAction(subView);

        } else {
            subView.getFormShowParameter().setPermissionItemId(entityName);
            subView.invokeOperation(operateKey);
            this.getView().sendFormAction(subView);
        }
    }

    /**
     * 查找操作类型对应的操作key
     */
    private String findOperate(String entityName, String operateType) {
        // Any error while reading the entity's operation metadata gives null, and the caller then
        // uses the type as the key.
        Map<String, Object> operateMetaMap;
        try {
            operateMetaMap =
                    EntityMetadataCache.getDataEntityOperate(entityName, operateType);
        } catch (Exception ex) {
            return null;
        }

        // If the operation looked up under the type name has that same type, the type name is the
        // key. Otherwise the first operation of the entity with a matching type supplies its key,
        // and null is returned when none matches.
        String operateType_ = (String) operateMetaMap.get("type");
        if (operateType.equalsIgnoreCase(operateType_)) {
            return operateType;
        }

        for (Map<String, Object> operateMap : EntityMetadataCache
                .getDataEntityOperate(entityName)) {
            String type = (String) operateMap.get("type");
            if (operateType.equalsIgnoreCase(type)) {
                return (String) operateMap.get("key");
            }
        }

        return null;
    }

    /**
     * 删除追单.
     * 
     * @param checks 检查点集合
     * @param taskid 抽查任务id
     * @param messagetype 信息类型
     * @param otherParam 其他参数
     * @return 是否删除成功
     */
    public boolean deleteMessage(DynamicObjectCollection checks, long taskid, String messagetype, String otherParam) {
        // Deletes the saved but unsubmitted records (rebackcount 0, new-message flag 1) of the
        // given message type for the rows' points. On the success tab, "pointid1" is read and only
        // review method "4" records are deleted.
        if (checks == null || checks.size() == 0) {
            return false;
        }
        Set<Long> pointIds = new HashSet<Long>();
        for (DynamicObject dy : checks) {
            // 质检合格页面的id是pointid1
            if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                pointIds.add(dy.getLong("pointid1"));
            } else {
                pointIds.add(dy.getLong("pointid"));
            }
        }
        QFilter filterPoint = new QFilter("point", "in", pointIds);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskid);
        QFilter filterSave = new QFilter("rebackcount", "=", 0);
        QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", Collections.singletonList(messagetype));
        QFilter filterIsNewMessage = new QFilter("entryentity.isnewmessage", "=", 1);
        if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
            QFilter filterReviewMethod = new QFilter("reviewmethod", "=", "4");
            filterPoint.and(filterReviewMethod);
        }
        // Returns true when at least one record was deleted, so rows without saved drafts give
        // false.
        int deleteCount =
                DeleteServiceHelper.delete("task_qualitymessagerecord", new QFilter[] { filterPoint, filterCheck, filterSave, filterMessageType,
                        filterIsNewMessage });
        log.info("删除质检信息记录完成，deleteCount size：" + deleteCount);
        return deleteCount > 0;
    }
}
