package kd.ssc.task.formplugin;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.ssc.enums.ApprovePageModeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.BillAttributeControlUtil;
import kd.ssc.task.image.SscImageServiceUtil;

public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener,
    AfterF7SelectListener, TabSelectListener {
    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    private void setApproveInfoVisible(IFormView view, IDataModel model, boolean isFromMytask,
        List<Long> relationIds) {
        String state = (String) view.getPageCache().get("state");
        String poolType = (String) view.getPageCache().get("pooltype");
        IFormView assistView = getCurAssistViewByPgCache();
        // Every branch below that wants the confirmed panel must show it explicitly.
        view.setVisible(false, new String[] {"flex_confirmed"});// 初始状态都不显示，后面初始化有动作的时候，由需要的情况下显示出来
        String operation = (String) model.getValue("operationgroupfield");
        // Rescan and pause states are checked before the selected operation, so tasks in those
        // states ignore operationgroupfield.
        if (TaskStateEnum.RESCAN.getValue().equals(state)) {
            // 再次查验状态设置
            view.setVisible(false, new String[] {"operation", "opinion", "decisionitem", "withdrawal", "innermsg",
                "pendingopinion", "pendingopinions", "rescanopinion", "selectbreakrule", "selectsubscorerule", "save",
                "submit", "submitandnext", "cancelpending", "curdecisionitem", "attachment", "decisionrejection"});
            view.setEnable(false, new String[] {"rescanopinion"});
            view.setVisible(true, new String[] {"rescanopinion"});
            view.setVisible(isFromMytask, new String[] {"cancelrescan"});
            assistView.setEnable(false, new String[] {"checkpointpanelap"});
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            // 待定
            view.setVisible(false, new String[] {"operation", "opinion", "decisionitem", "withdrawal", "innermsg",
                "rescanopinion", "selectbreakrule", "selectsubscorerule", "save", "submit", "submitandnext",
                "cancelrescan", "curdecisionitem", "attachment", "decisionrejection"});
            view.setEnable(false, new String[] {"pendingopinion", "pendingopinions"});
            view.setVisible(true, new String[] {"pendingopinion", "cancelpending", "pendingopinions"});
            assistView.setEnable(false, new String[] {"checkpointpanelap"});
        } else if ("1".equals(operation)) {
            // 通过
            model.setValue("opinion", getPageCache().get("apprevalmessage_success")); // 初始化设置为默认通过文案
            view.setVisible(false,
                new String[] {"decisionitem", "withdrawal", "pendingopinion", "pendingopinions", "rescanopinion",
                    "cancelpending", "cancelrescan", "curdecisionitem", "decisionrejection"});
            view.setVisible(true,
                new String[] {"opinion", "innermsg", "save", "submit", "submitandnext", "operation", "attachment"});
            // This re-enables the checkpoint panel that the rescan and pause branches disable on
            // the same assist view.
            assistView.setEnable(Boolean.TRUE, new String[] {"checkpointpanelap"});
            String approvePageMode = (String) getPageCache().get("curMode");
            if (ApprovePageModeEnum.TAB_MODE.getValue().equals(approvePageMode)) {
                boolean isHide = getIsHideCheckPoint();
                if (!isHide) {
                    view.setVisible(true, new String[] {"flex_confirmed"});
                }
            }

            // These fields may have been disabled by the rescan or pause branch on an earlier
            // call.
            view.setEnable(true, new String[] {"rescanopinion", "pendingopinion", "pendingopinions"});

            // 设置细则和关联折扣细则规则visiable
            setSubScoreRuleVisiable(view);

            FormShowParameter showParam = this.getView().getFormShowParameter();
            String poolType_Mytask = (String) showParam.getCustomParam("pooltype-mytask");
            boolean isQualityTask = "task_quality_docheck".equals(showParam.getFormId())
                || "task_quality_dorectify".equals(showParam.getFormId())
                || "task_quality_doreview".equals(showParam.getFormId());
            boolean isCompletMyTask =
                (StringUtils.isNotEmpty(poolType_Mytask) && "2".equals(poolType_Mytask)) ? true : false;
            // && binds tighter than ||, so an inquiry bill always hides the rule selector whatever
            // the task type.
            if (!isQualityTask && !isCompletMyTask || this.isDhcInquirybill()) {
                // 非质量任务且非已完成的我的任务，或为询价单时，不显示选择规则
                view.setVisible(false, new String[] {"selectbreakrule"});
            }

            // 审批意见自动更新
            setDefaultOpinion(true);
        } else if ("2".equals(operation)) {
            // 不通过
            model.setValue("opinion", getPageCache().get("apprevalmessage_fail"));
            view.setVisible(false, new String[] {"pendingopinion", "pendingopinions", "rescanopinion", "selectbreakrule",
                "selectsubscorerule", "cancelpending", "cancelrescan"});
            view.setVisible(true,
                new String[] {"opinion", "decisionitem", "withdrawal", "innermsg", "save", "submit", "submitandnext",
                    "attachment"});
            assistView.setEnable(Boolean.TRUE, new String[] {"checkpointpanelap"});
            // 审批意见自动更新
            setDefaultOpinion(false);

            //判断决定项是否必填
            String taskId = (String) getPageCache().get("taskid");
            boolean isShowDecisionItem = false;
            // The values 2 and 4 are compared as strings because the item is read through
            // toString.
            String decisionItem = model.getValue("decisionitem").toString();
            boolean con1 = StringUtils.equals("2", decisionItem) || StringUtils.equals("4", decisionItem);//不合理或完全不合理
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                // For the completed pool no relation lookup is done. The item is shown only when
                // the decision is unreasonable and a current decision item is already recorded.
                isShowDecisionItem = con1 && model.getValue("curdecisionitem") != null;
            } else if (con1) {
                //不通过 并且  决定项设置 不合理 或者 完全不合理
                if (CollectionUtils.isEmpty(relationIds)) {
                    relationIds = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass",
                        Collections.singletonList(Long.parseLong(taskId)));
                }
                isShowDecisionItem = !CollectionUtils.isEmpty(relationIds);//有影响的审批维度 则 必填
            }
            //是否显示决定项
            getView().setVisible(isShowDecisionItem, "curdecisionitem");
            getView().setVisible(false, "decisionrejection");
            // The rejection field follows whether a current decision item has a value,
            // independently of whether that item is shown or required.
            if (model.getValue("curdecisionitem") != null) {
                getView().setVisible(true, "decisionrejection");
            }

            //切换审批状态时，存入决定项判断缓存，用于校验决策项是否必填
            getPageCache().put("isMustInput", isShowDecisionItem ? "0" : "1");
            if (isShowDecisionItem) {
                FieldEdit edit = getControl("curdecisionitem");
                edit.setMustInput(true);
            }
        } else if ("3".equals(operation)) {
            // 待定
            view.setVisible(false, new String[] {"opinion", "decisionitem", "withdrawal", "innermsg", "rescanopinion",
                "selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan", "curdecisionitem",
                "decisionrejection"});
            view.setVisible(true,
                new String[] {"pendingopinion", "pendingopinions", "save", "submit", "submitandnext", "attac",
                    "attachment"});
        } else if ("4".equals(operation)) {
            // 再次查验
            view.setVisible(false, new String[] {"opinion", "decisionitem", "withdrawal", "innermsg", "pendingopinion",
                "pendingopinions", "selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan",
                "curdecisionitem", "attachment", "decisionrejection"});
            view.setVisible(true, new String[] {"rescanopinion", "save", "submit", "submitandnext"});
        }
        // This runs after every branch, so it overrides the attachment visibility set above and
        // leaves the page read-only.
        if (!isFromMytask || TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            // 非我的任务进入或已完成任务池时，隐藏按钮组并禁用操作区
            view.setVisible(false, new String[] {"buttongroup", "attachment"});
            view.setEnable(false, new String[] {"operation", "flexpanelap20", "nexttask"});
        }
        // 刷新辅助视图
        getView().sendFormAction(assistView);
    }

    private void setSubScoreRuleVisiable(IFormView view) {
        boolean isHisTask = isHisTask();
        long taskId = getCacheTaskIDLong();
        Boolean openCreditControl;
        if (isHisTask) {
            openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByHisTask(taskId);
        } else {
            DynamicObject taskInfo = TaskCreditHelper.getTaskInfo(taskId);
            openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByTaskId(taskInfo);
        }
        // A null result is treated like enabled credit control, so visibility falls through to the
        // bill-type rule.
        if (openCreditControl != null && !openCreditControl) {
            // 未开启信用控制时，不显示选择细则按钮
            view.setVisible(false, new String[] {"selectsubscorerule"});
        } else {
            // 任务对应单据类型是否需要指定关联折扣细则规则
            boolean relatedSubScoreRule = billRelatedSubScoreRule();
            view.setVisible(relatedSubScoreRule, new String[] {"selectsubscorerule"});
        }
    }

    /**
     * State takes precedence over operation. Passed and not-passed tasks always show result 1 or
     * 2. Rescan and pause only hide the operation group when the operation is not 1 to 4.
     */
    private void setOpVisible(String operation, String state, String pooltype, IFormView view, IDataModel model) {
        // 是否显示审批结果
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)) {
            model.setValue("operationgroupfield", "1");
        } else if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            model.setValue("operationgroupfield", "2");
        } else if ("1".equals(operation)) {
            model.setValue("operationgroupfield", "1");
        } else if ("2".equals(operation)) {
            model.setValue("operationgroupfield", "2");
        } else if ("3".equals(operation)) {
            model.setValue("operationgroupfield", "3");
        } else if ("4".equals(operation)) {
            model.setValue("operationgroupfield", "4");
        } else if (TaskStateEnum.RESCAN.getValue().equals(state)) {
            view.setVisible(false, new String[] {"operation"});
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            view.setVisible(false, new String[] {"operation"});
        }
    }

    /**
     * 设置单据工具栏按钮及传阅按钮的显示
     *
     * @param billTypeId 单据类型ID
     * @param tasktypeid 任务类型ID
     */
    private void setBillToolbar(Long billTypeId, Long tasktypeid) {
        // 获取工具栏上控制项
        Map<String, Map<String, Object>> needShowButtonAps = BillAttributeControlUtil
            .getNeedShowButtonAps(billTypeId.longValue(), tasktypeid.longValue());

        // 隐藏不需要的按钮
        int needShowButtonSize = needShowButtonAps.size();
        // Slots billbar1 to billbar10 are fixed. With 3 entries, billbar4 to billbar10 are hidden.
        // With more than 10 entries this loop does nothing, and the fill loop below stops at slot
        // 10.
        for (int i = needShowButtonSize + 1; i <= 10; i++) {
            this.getView().setVisible(false, new String[] {"billbar" + i});
        }

        // 根据单据类型判断是否允许查看影像
        boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
        if (!displayImage) {
            // 隐藏查看影像按钮
            this.getView().setVisible(false, new String[] {"bar_image"});
        }

        // 赋按钮名称值
        int index = 1;
        // The slot index advances even for entries hidden below, so a hidden knowledge entry still
        // uses up its slot and later entries move one slot on.
        for (Map.Entry<String, Map<String, Object>> entry : needShowButtonAps.entrySet()) {
            String key = entry.getKey();
            if (isDhcInquirybill()) {
                if (this.isHisTask()) {
                    if ("addknowledge".equals(key)) {// 隐藏新增知识
                        this.getView().setVisible(false, new String[] {"billbar" + index});
                        ++index;
                        continue;
                    }
                } else {
                    if ("viewknowledge".equals(key)) {// 隐藏查看知识
                        this.getView().setVisible(false, new String[] {"billbar" + index});
                        ++index;
                        continue;
                    } else {
                        // In admin view the add-knowledge slot is kept but disabled, and it still
                        // gets its label and cache entries below.
                        if (this.isFromAdmin() && "addknowledge".equals(key)) {// 新增知识
                            this.getView().setEnable(false, new String[] {"billbar" + index});
                        }
                    }
                }
            }

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billNumber = (String) formShowParameter.getCustomParam("billnumber");
            Map<String, Object> value = entry.getValue();
            Map<String, Object> btnInfoMap = BillAttributeControlUtil.getBtnInfoMap(billNumber);
            String ctrlApNumber = value.get("ctrlapnumber").toString();
            String ctrlApName = "";
            // A name configured for this bill number takes precedence. The name stored with the
            // entry is the fallback when that is blank.
            Map<String, String> infoMap = (Map<String, String>) btnInfoMap.get(ctrlApNumber);
            if (!CollectionUtils.isEmpty(infoMap)) {
                ctrlApName = infoMap.get("ctrlapname");
            }
            if (StringUtils.isBlank(ctrlApName)) {
                ctrlApName = value.get("ctrlapname").toString();
            }
            // For a ctrlapname of a.b.c the label is c, and for a ctrlapnumber of toolbar.btn the
            // toolbar stored is toolbar.
            String[] ctrlapnames = ctrlApName.split("\\.");
            String[] ctrlapnumbers = ctrlApNumber.split("\\.");
            HashMap<String, Object> map = new HashMap<>();
            IPageCache pageCache = this.getPageCache();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(ctrlapnames[ctrlapnames.length - 1]);
            map.put("text", localeString);
            this.getView().updateControlMetadata("billbar" + index, map);
            // These keys let a slot number be mapped back to its entry key, operation key and
            // toolbar. They are written only for slots that receive a label.
            pageCache.put("billbar" + index + "_key", key);
            pageCache.put("billbar" + index + "_number",
                value.get("opkey") == null ? "" : value.get("opkey").toString());
            pageCache.put("billbar" + index + "_toolbar", ctrlapnumbers[0]);
            ++index;
            if (index > 10) {
                break;
            }
        }
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(this.getPageCache().get("taskid")));
        DynamicObject task;
        String entityName = null;
        if (isHisTask()) {
            task = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[] {qFilter});
            entityName = "task_taskhistory";
        } else {
            task = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[] {qFilter});
            entityName = "task_task";
        }
        // 根据任务查询流程任务
        if (StringUtils.isEmpty((String) task.get("assignid"))) {
            this.getView().setVisible(false, new String[] {"btncirculation"});
            return;
        }
        Long assignId = Long.valueOf((String) task.get("assignid"));
        getPageCache().put("assignId", assignId.toString());
        TaskInfo tasks = WorkflowServiceHelper.findTaskById(assignId);
        if (tasks != null && StringUtils.isNotBlank(tasks.getControl())) {
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(tasks.getControl(),
                Map.class);
            // A missing circulate key gives null, which parses as false and hides the circulation
            // button.
            String circulate = (String) map.get("circulate");
            boolean parseBoolean = Boolean.parseBoolean(circulate);
            if (!parseBoolean) {
                // 隐藏传阅按钮
                this.getView().setVisible(false, new String[] {"btncirculation"});
            }
        }
        // Only a history task whose workflow task is no longer found reaches this fallback. For a
        // live task with no workflow task, the button visibility stays as it is.
        if (tasks == null && entityName.equals("task_taskhistory")) {
            // 根据历史id在wf_hitaskinst中查找 control字段
            DynamicObject[] load = BusinessDataServiceHelper.load("wf_hitaskinst", "control",
                new QFilter[] {new QFilter("id", "=", assignId)});
            String control = null;
            // If several rows match, the control of the last one loaded wins.
            for (DynamicObject dy : load) {
                control = (String) dy.get("control");
            }
            if (!StringUtils.isEmpty(control)) {
                String circulate = "false";
                // 通过正则表达式匹配circulate控件
                String regex = "\"circulate\":\"(.*?)\"";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(control);
                // The non-greedy group stops at the first closing quote, so "circulate":"true"
                // yields true. A missing key leaves the default "false", which hides the button.
                // Only the exact text false hides it here, while the JSON path above hides on
                // anything other than a case-insensitive true.
                if (matcher.find()) {
                    circulate = matcher.group(1);
                }
                if (circulate.equals("false")) {
                    this.getView().setVisible(false, new String[] {"btncirculation"});
                }
            } else {
                this.getView().setVisible(false, new String[] {"btncirculation"});
            }
        }
    }

    /**
     * 根据单据类型进行配置框架的隐藏和显示
     */
    private void setEmbedViewVisible() {
        if (!isEmbedBill()) {
            getView().setVisible(false, new String[] {"iframeap"});
        }
    }

    /**
     * 打开单据
     *
     * @param billID billid
     * @param bindform 元数据id
     * @param taskid 任务id
     * @param bizdata 业务数据包
     */
    private boolean openBillView(String billID, String bindform, Long taskid, String bizdata, String state,
        String pooltype, String pooltype_mytask, boolean isembed, String billNumber, boolean disableBillType) {
        // The embedded route only sets the frame source and always reports success.
        if (isembed) {
            openEmbedView(billID);
            return true;
        } else {
            return openNextBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, billNumber,
                disableBillType);
        }
    }

    private void openEmbedView(String billID) {
        // Marks the form as not loaded, since the embedded bill is shown in the frame rather than
        // the bill container.
        getPageCache().put("SSC_FORM_ISLOAD", "false");
        String taskID = getPageCache().get("taskid");
        boolean isHis = isHisTask();
        String extUrl = getExtUrl(billID, taskID, isHis);
        IFrame frame = (IFrame) this.getControl("iframeap");
        frame.setSrc(extUrl);
    }

    /**
     * 根据taskID + 是否是历史 获取嵌入式单据所需要的URL地址
     * 
     * @param billID
     * @param taskID
     * @param isHis
     * @return
     */
    private String getExtUrl(String billID, String taskID, boolean isHis) {
        TaskFacade taskFacade = ErpFactory.getTaskFacade(getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl billID : " + billID
            + "; taskID: " + taskID + "; isHis:" + isHis);
        String extUrl = taskFacade.getEmbedViewUrl(billID, taskID, isHis);
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl end");
        return extUrl;
    }

    private DynamicObject getExtparam() {
        String taskID = getPageCache().get("taskid");
        boolean isHis = isHisTask();
        return getExtParamByTKID(taskID, isHis);
    }

    /**
     * 根据 taskID + 是否是历史查询出ext_param对象
     * 
     * @param taskID
     * @param isHis
     * @return
     */
    public DynamicObject getExtParamByTKID(String taskID, boolean isHis) {
        // History tasks read their extension parameters from a separate entity.
        String extParamEntityName = "task_ext_param";
        if (isHis) {
            extParamEntityName = "taskhis_ext_param";
        }
        // The taskID must be numeric. When no row matches, null is returned, and otherwise only
        // the first row loaded is used.
        QFilter extParamFilter = new QFilter("taskid", "=", Long.valueOf(taskID));
        DynamicObject[] extParamArrays = BusinessDataServiceHelper.load(extParamEntityName,
            "extparam_tag,isstoredindb", new QFilter[] {extParamFilter});
        if (extParamArrays.length < 1) {
            return null;
        }
        DynamicObject extParam = extParamArrays[0];
        return extParam;
    }

    private boolean openNextBillView(String billID, String bindform, Long taskid, String bizdata, String state,
        String pooltype, String pooltype_mytask, String billNumber, boolean disableBillType) {
        // A blank bill id returns false without opening any form.
        if (StringUtils.isBlank(billID)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。", "MytaskListPlugin_59",
                    "ssc-task-formplugin", new Object[] {billNumber}));
            return false;
        }
        // The comparison ignores case. Existence is checked against the entity named in the
        // metadatatType cache entry, so a missing record stops the jump instead of opening a wrong
        // bill.
        if ("KDCC".equalsIgnoreCase(this.getErpNumberAndCacheBindNum())) {
            // KDCC判断单据是否存在数据库，只有存在才往下走，不然就提示并且不能跳转到错误的单据
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(billID));
            boolean exists = QueryServiceHelper.exists(getPageCache().get("metadatatType"),
                new QFilter[] {idFilter});
            if (!exists) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。", "MytaskListPlugin_59",
                        "ssc-task-formplugin", new Object[] {billNumber}));
                return false;
            }
        }
        BillShowParameter parameter = new BillShowParameter();
        // Business data is passed in only when the external bill is not stored in the database.
        if ((bizdata != null) && (!isExtBillStoreInDB(taskid))) {
            parameter.getCustomParams().put("bizdata", bizdata);
        }
        parameter.setPkId(billID);
        parameter.setFormId(bindform);
        parameter.getOpenStyle().setTargetKey("billcontainer");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        // No my-task pool type means view mode. Otherwise the bill opens for editing in submit
        // status, unless the lock check below forces view mode.
        if (pooltype_mytask == null) {
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setBillStatus(BillOperationStatus.SUBMIT);
        }
        parameter.setCustomParam("taskID", taskid.toString());
        parameter.setCustomParam("billID", billID);
        parameter.setCustomParam("sscId", getPageCache().get("sscid"));
        parameter.setCustomParam("pooltype", pooltype);
        parameter.setCustomParam("pooltype-mytask", pooltype_mytask);

        // 忽略授权
        parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
        parameter.setCustomParam("disableBillType", disableBillType);

        // 是否已加锁
        boolean isLock = isOperLocked(state, pooltype);
        // The lock overrides both statuses set above, so a locked task can never be edited.
        if (isLock) {
            // 用于进单据页面后取消领取和审核两按钮的控制
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
        } else {
            // Modifiable fields are supplied only for unlocked tasks.
            parameter.setCustomParam("Trip_card_hiding_and_modification_settings", "ssc");
            List<String> filedList = getModifiableFields(taskid.toString(), pooltype);
            parameter.setCustomParam("ModifiableFields", filedList);
        }

        parameter.setHasRight(true);
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillFormShowCustomerPlugin");
        // 添加审批页面相关插件（比如审批按钮控制等）
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillAttributeControlFormPlugin");
        // 添加保存校验插件
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.SscSaveValidatorPlugin");

        // The flag is "true" for a bill opened in the container and "false" for the embedded
        // route.
        getPageCache().put("SSC_FORM_ISLOAD", "true");
        this.getView().showForm(parameter);
        // The page id is read after showForm so that it refers to the form just shown.
        getPageCache().put("pageID", parameter.getPageId());
        return true;
    }

}
