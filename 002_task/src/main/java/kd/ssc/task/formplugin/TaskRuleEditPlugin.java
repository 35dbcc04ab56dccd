/*
 * Drives the edit form of a task-rule bill, whose card entry "entryentity" lists task rows; each
 * row's childpkid points to a task_taskbill_child record that is edited in a child form embedded
 * in the "flexpanelap" container. The page cache links the two forms: currentIndex and
 * childrenPageId name the open row and child page, and further flags (isParTask, save,
 * cancelChanged, sourceBillIsChanged, oldbindbill) carry state between events. Before a row
 * switch, a new row or a save, the child form is checked as part of a task flow graph and then
 * saved, and its key is written back to the row. After a successful save, the code stores or
 * deletes the multi-level flow definition, rewrites next-task fields, sets the bill status and
 * locks the source bill. Changing the source bill asks for confirmation and then clears every task
 * row or restores the old value.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.enums.OpreationRuleEnum;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskFieldConfigEnum;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.business.helper.TaskBillClassifyHelper;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;
import kd.ssc.task.formplugin.util.MetadataUtil;
import kd.ssc.task.partask.analyzation.ParTaskFlowAnaFromBill;
import kd.ssc.task.partask.meta.ParTaskFlowNodeMeta;
import kd.ssc.task.partask.service.ParTaskFlowService;
import kd.ssc.task.partask.service.impl.ParTaskFlowServiceImpl;
import kd.ssc.task.partask.util.ParTaskFlowVerifyUtil;

/**
 * 业务单据任务规则编辑插件。
 */
public class TaskRuleEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, ItemClickListener,
        BeforeF7SelectListener, BeforeQuickAddNewListener {

    private static final Log log = LogFactory.getLog(TaskRuleEditPlugin.class);

    private static final String ORGTYPE = "10";
    /**
     * Callback ids given to ConfirmCallBackListener; confirmCallBack matches each id to decide
     * what the user's answer to that dialog does.
     */
    private static final String CALLBACKID_SOURCE_CHANGED = "sourceChanged";
    private static final String CALLBACKID_FORM_CHANGED = "formChanged";
    private static final String CALLBACKID_REPETITION_TASKLEVEL = "repetitionTaskLevel";
    /**
     * Page-cache key that confirmCallBack sets to "true" after the user accepts duplicate task
     * levels; beforeDoOperation removes it on the next save, so one confirmation covers one save
     * only.
     */
    private static final String CACHE_CONFIRM_SAME_TASKLEVEL = "confirmSameTaskLevel";
    /**
     * Primary key of the external ERP record that afterBindData preselects for new bills.
     */
    private static final Long EXTENERAL_ERP_KDCC = 427215148743160832L;
    // 任务单据是否嵌入
    private static final boolean IS_EMBED_DEFAULT_VALUE = false;

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Registers every control this plugin reacts to: toolbar items; the delete image, the
     * source-field button and two labels for click; entry row clicks; F7 filtering for five
     * basedata fields; and quick-add for external ERP. The keys must match the ones branched on in
     * click, itemClick, beforeF7Select and beforeQuickAddNew, otherwise those branches never run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册工具条
        addItemClickListeners("tbmain", "advcontoolbarap1");
        // 注册删除工具条
        Image image = this.getControl("imagedelete");
        image.addClickListener(this);
        // 注册分录单击事件
        AbstractGrid entryentity = this.getControl("entryentity");
        entryentity.addRowClickListener(this);
        // 关联组织F7
        BasedataEdit sscbillorgpar = this.getControl("sscbillorgpar");
        sscbillorgpar.addBeforeF7SelectListener(this);
        // 注册参数Key
        BasedataEdit bindbill = this.getControl("bindbill");
        bindbill.addBeforeF7SelectListener(this);
        BasedataEdit bindBill_new = this.getControl("bindbill_new");
        bindBill_new.addBeforeF7SelectListener(this);
        // 注册点击按钮事件（弹出树型界面）
        TextEdit source = this.getControl("sourcefieldname");
        source.addButtonClickListener(this);
        //外部ERP
        BasedataEdit externalerp = this.getControl("externalerp");
        externalerp.addBeforeQuickAddNewListener(this);
        // 注册消息通知关闭按钮
        addClickListeners("tipsclose");
        //任务分组
        BasedataEdit group = this.getControl("group");
        group.addBeforeF7SelectListener(this);
        BasedataEdit taskpool = this.getControl(("taskpool"));
        taskpool.addBeforeF7SelectListener(this);
        addClickListeners("changelabel");

    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    /**
     * Runs after binding in every status. In EDIT it locks the number and the shared center. In
     * ADDNEW it sets the workflow creation mode, the default external ERP and the non-embedded
     * flag. In all cases it remembers the bound bill and limits the task-field options by
     * shared-center type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 当前单据状态
        OperationStatus opStatus = view.getFormShowParameter().getStatus();
        if (opStatus.equals(OperationStatus.EDIT)) {
            // 编辑状态，将【编码】和【共享中心】锁定
            view.setEnable(Boolean.FALSE, "number", "ssccenter");
        }
        if (opStatus.equals(OperationStatus.ADDNEW)) {
            view.setVisible(Boolean.TRUE, "noticetipsflex");
            model.setValue("createtaskmodel", "1");// 任务创建模式：工作流
            model.setValue("externalerp", EXTENERAL_ERP_KDCC);// 默认外部ERP
            model.setValue("isembed", IS_EMBED_DEFAULT_VALUE);// 任务单据默认非嵌入
        } else {
            view.setVisible(Boolean.FALSE, "noticetipsflex");
        }
        // 将当前 绑定表单 存到暂存中
        DynamicObject dyn = (DynamicObject) this.getModel().getValue("bindbill");
        if (dyn != null) {
            this.getPageCache().put("oldbindbill", dyn.getString("number"));
        }
        // 默认选中分录第一行
        CardEntry cardEntry = this.getControl("entryentity");
        // Row 0 is also the row whose child form beforeBindData and afterCreateNewData open, so
        // the selection matches the child form on screen.
        cardEntry.selectRows(0);

        // Resets the dirty flag so that the defaults written above do not count as unsaved user
        // edits.
        model.setDataChanged(false);

        // 根据共享中心类型控制任务字段的可选范围
        Long sscid = (Long)model.getValue("ssccenter_id");
        // A null or zero shared-center id means no center is chosen, so field options are left
        // unrestricted and only a log line is written.
        if(sscid != null && sscid != 0L) {
            String sscType = DutyManageDataHelper.getSSCType(sscid);
            setFieldConfiguration(sscid, sscType);
            // HR shared centers have no image or voucher handling, so those fields and the
            // creation-mode tip panel are hidden.
            if(SSCTypeEnum.HR.getValue().equals(sscType)) {
                view.setVisible(false, new String[]{"isneedimage", "isneedvoucher", "noticetipsflex"});
            }
        } else {
            log.info("setFieldConfiguration() warning. sscid = {}", sscid);
        }
    }

    /**
     * 根据共享中心类型设置任务字段的选值范围
     * @param sscid 共享中心ID
     * @param sscType 共享中心类型
     */
    private void setFieldConfiguration(Long sscid, String sscType) {
        // Locks the task-field combo on org and applier rows, then rebuilds the combo's option
        // list from the property metadata. For an HR center it keeps only values in
        // TaskFieldConfigEnum.baseFieldsSet; for any other type it keeps every option.
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount("entryentityfield");
        ComboEdit comboEdit = this.getControl("fieldconfiguration");

        // 组织字段和申请人字段所在行的任务字段不可修改
        for (int i = 0; i < rowCount; i++) {
            String fieldConfig = (String) model.getValue("fieldconfiguration", i);
            if(TaskFieldConfigEnum.ORG.getFieldKey().equals(fieldConfig)
                    || TaskFieldConfigEnum.APPLIER.getFieldKey().equals(fieldConfig) ) {
                // Passing a row index disables the combo in that row only, so the org and applier
                // rows created in afterCreateNewData cannot be switched to another task field.
                comboEdit.setEnable(null, false, i);
            }
        }

        ComboProp comboProp = (ComboProp) this.getModel().getProperty("fieldconfiguration");
        List<ValueMapItem> vmItems = comboProp.getComboItems();
        // 根据业务类型加载重新加载下拉选项
        List<ComboItem> cbItems = new ArrayList<>(vmItems.size());
        for (ValueMapItem vmItem : vmItems) {
            if(SSCTypeEnum.HR.getValue().equals(sscType)
                    && !TaskFieldConfigEnum.baseFieldsSet.contains(vmItem.getValue())) {
                continue;
            }
            ComboItem cbItem = new ComboItem();
            cbItem.setValue(vmItem.getValue());
            cbItem.setCaption(vmItem.getName());
            cbItems.add(cbItem);
        }
        comboEdit.setComboItems(cbItems);
    }

    /**
     * 分录单击事件
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        String key = ((Control) e.getSource()).getKey();
        String currentIndex = this.getPageCache().get("currentIndex");
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        //第一次加载时选中时，不需要调用以下逻辑
        if (index < 0) {
            return;
        }

        // currentIndex is stored as a string by openShowTaskCreateRule, so the index is compared
        // as text; clicking the row already open does nothing.
        if ("entryentity".equals(key) && !currentIndex.equals(index + "")) {
            Boolean needCtrl = Boolean.FALSE;
            // The flag is present only while beforeBindData found a multi-level task still in
            // flow; it is passed on as the child form's itemControl parameter.
            if (this.getPageCache().get("isExistParTaskOnProcessing") != null) {
                needCtrl = Boolean.TRUE;
            }
            if (isSavePre(false)) {
                this.closePage();
                this.openShowTaskCreateRule(index, null, needCtrl);
            } else {
                CardEntry cardEntry = this.getControl("entryentity");
                cardEntry.selectRows(Integer.parseInt(currentIndex));
            }

        }
    }

    /**
     * Validates the task rows as a flow, then saves the child form and writes the returned key
     * into childpkid. It returns false after showing the errors when either step fails. Every
     * branch of the loop body returns, so the first row's childpkid decides the target row: row 0
     * when it is empty, otherwise the row in currentIndex. With no rows it returns true without
     * saving.
     */
    private boolean isSavePre(boolean unEdit) {
        if (!savedAsPartask(unEdit)) {
            return false;
        }

        DynamicObjectCollection entryCount = this.getModel().getEntryEntity("entryentity");

        for (int i = 0; i < entryCount.size(); i++) {
            String childpkid = this.getModel().getValue("childpkid", i) == null ? null
                    : this.getModel().getValue("childpkid", i).toString();
            if (StringUtils.isEmpty(childpkid)) {
                OperationResult isSuccess = invokeBillOperation();
                if (isSuccess.isSuccess()) {
                    Long childPkId = (Long) isSuccess.getSuccessPkIds().get(0);
                    this.getModel().setValue("childpkid", childPkId, i);
                    return true;
                } else {
                    validateErrorInFo(isSuccess);
                    return false;
                }
            }

            OperationResult isSuccess = invokeBillOperation();
            if (isSuccess.isSuccess()) {
                Long childPkId = (Long) isSuccess.getSuccessPkIds().get(0);
                int currentIndex = Integer.parseInt(this.getPageCache().get("currentIndex"));
                this.getModel().setValue("childpkid", childPkId, currentIndex);
                return true;
            } else {
                validateErrorInFo(isSuccess);
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps canBeSaveAsPartask so that any exception counts as "cannot save" rather than
     * propagating. A KDException with code "taskType", thrown by getAlterTaskInfo when the child
     * form has no task type, also produces a user tip; other errors are only logged.
     */
    private boolean savedAsPartask(boolean unEdit) {
        boolean canBeSaved = false;
        try {
            canBeSaved = canBeSaveAsPartask(unEdit);
        } catch (Throwable e) {
            if (e instanceof KDException) {
                KDException kdException = (KDException) e;
                if ("taskType".equals(kdException.getErrorCode().getCode())) {
                    this.getView().showTipNotification(ResManager.loadKDString("新增分录任务类型为空，请录入任务类型。",
                            "TaskRuleEditPlugin_9", "ssc-task-formplugin", new Object[0]));
                }
            }
            log.warn("多级任务校验", e);
        }

        return canBeSaved;
    }

    /**
     * Gathers task info for all rows, using the child form's unsaved values for the open row. It
     * checks in order: voucher-handler uniqueness, whether any task is multi-level, the start
     * nodes, whether a multi-level task is a start node, and closed loops. It stops at the first
     * failure with a tip. It also records isParTask, which later selects the operation rule in
     * itemClick.
     */
    private boolean canBeSaveAsPartask(boolean unEdit) throws Exception {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryInfo = model.getEntryEntity("entryentity");
        // openShowTaskCreateRule writes currentIndex before any child form is shown. A missing
        // value makes parseInt throw, which both callers catch and treat as not savable.
        int index = Integer.parseInt(this.getPageCache().get("currentIndex"));
        Long currentChildPkId = (Long) model.getValue("childpkid", index);

        List<DynamicObject> taskInfos = null;
        // 汇总各分录的任务信息
        taskInfos = getTaskFromBillChild(entryInfo, currentChildPkId, unEdit);

        // 需要凭证时，每个业务单据只能有一个分录开启“共享处理人为凭证制证人”
        boolean isNeedVoucher = (Boolean) model.getValue("isneedvoucher");
        if (isNeedVoucher) {
            DynamicObject addnew = getAlterTaskInfo();
            boolean isvoucherhandler = addnew.getBoolean("isvoucherhandler");
            if (isvoucherhandler) {
                // These are stored records of the other rows with the voucher-handler flag on; any
                // one of them means the current row would be a second handler, which the rule
                // forbids.
                DynamicObject[] needChangeDatas = getOtherChildEntries();
                if (needChangeDatas.length > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("每个业务单据只能开启一个“共享处理人为凭证制证人”参数。",
                            "TaskRuleEditPlugin_19", "ssc-task-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        // 任务单据分录行均未设置【任务原则】时，采用原有单层方式进行处理
        if (!isParTask(taskInfos)) {
            this.getPageCache().put("isParTask", "false");
            return true;
        } else {
            this.getPageCache().put("isParTask", "true");
        }

        // Filled by getParTaskFlowByEntryInfo with one node per task type name and edges from each
        // predecessor name to the task name.
        Map<String, ParTaskFlowNodeMeta> defMap = new HashMap<>(4);
        getParTaskFlowByEntryInfo(defMap, taskInfos);
        // 返回不存在前置的任务节点，如果不存在则无法进行入环校验
        List<String> startNodeList = new ParTaskFlowServiceImpl().getStartNodeFromDefMap(defMap);
        // A graph with no node lacking a predecessor has every node on some cycle, so there is no
        // start for the loop check; the save is refused here instead.
        if (startNodeList == null || startNodeList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("多级任务不存在开始节点，请检查。",
                    "TaskRuleEditPlugin_6", "ssc-task-formplugin", new Object[0]));
            return false;
        } else {
            // A multi-level task must be reached from a predecessor. For example, row A with
            // taskoriginal "2" and no pretasks becomes a start node named A, so the tip asks for
            // A's predecessor.
            List<DynamicObject> parTaskList = getParTaskFormBillChild(taskInfos);
            List<String> parTaskNameList = getTaskName(parTaskList);

            //父级任务存在"多级任务"时提醒配置前置任务
            if (!parTaskNameList.isEmpty()) {
                for (String startNode : startNodeList) {
                    if (parTaskNameList.contains(startNode)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "单据任务“%s”的“任务来源”是“多级任务”，需设置前置任务。", "TaskRuleEditPlugin_20", "ssc-task-formplugin",
                                new Object[0]), startNode));
                        return false;
                    }
                }

            }
        }

        List<String> visited = new ArrayList<>(4);
        // closedLoopCheck starts from the empty name and records the path it walked in visited; on
        // a loop, getLoop turns that path into the text shown after the tip.
        if (ParTaskFlowVerifyUtil.closedLoopCheck(defMap, "", visited)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("多级任务存在闭环，请检查闭环。", "TaskRuleEditPlugin_8", "ssc-task-formplugin", new Object[0]) + "\t"
                            + getLoop(visited));
            return false;
        }
        return true;
    }

    /**
     * Cuts the cycle out of the visited path. The last name repeats an earlier one, so the slice
     * runs from the first to the last occurrence of that name. Example: visited [A, B, C, B] gives
     * flag B, from 1 and to 3, and the text "B -> C -> B".
     */
    private String getLoop(List<String> visited) {
        // 由于传进来的visited，最后一个值必是和前面某个元素重复，故以其作为起点
        String flag = visited.get(visited.size() - 1);
        StringBuilder path = new StringBuilder();
        int from = visited.indexOf(flag);
        int to = visited.lastIndexOf(flag);
        for (int i = from; i < to; i++) {
            path.append(visited.get(i)).append(" -> ");
        }

        path.append(visited.get(to));
        return path.toString();
    }

    /**
     * 获取多级任务的任务流向定义
     */
    private void getParTaskFlowByEntryInfo(Map<String, ParTaskFlowNodeMeta> defMap, List<DynamicObject> taskInfo) {
        // 遍历整个任务单历，获取任务的流向信息
        String sourceTypeName = "";
        // A row without predecessors is stored with an empty target, so no edge from an earlier
        // row carries over.
        String targetTypeName = "";

        ParTaskFlowService impl = new ParTaskFlowServiceImpl();
        // Node keys are the task types' localized display names in the current language, so the
        // graph, start-node names and loop text all use those names.
        for (DynamicObject entry : taskInfo) {
            DynamicObject taskType = (DynamicObject) entry.get("tasktype");
            DynamicObjectCollection preTasks = entry.getDynamicObjectCollection("pretasks");
            // A task without predecessors is still registered so that it appears as a node and can
            // be found as a start node.
            if (preTasks == null || preTasks.isEmpty()) {
                sourceTypeName = taskType.getLocaleString("name").getLocaleValue();
                impl.saveEntry2DefMap(defMap, sourceTypeName, "");
            } else {
                // Each predecessor adds its own edge, so a task with two predecessors P and Q adds
                // P -> T and Q -> T.
                for (DynamicObject preTaskTmp : preTasks) {
                    DynamicObject preTask = (DynamicObject) preTaskTmp.get("fbasedataid");
                    sourceTypeName = preTask.getLocaleString("name").getLocaleValue();
                    targetTypeName = taskType.getLocaleString("name").getLocaleValue();
                    impl.saveEntry2DefMap(defMap, sourceTypeName, targetTypeName);
                }
            }
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Routes clicks from the source-field button and the two tip labels registered in
        // registerListener; other keys fall through with no effect.
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        IDataModel model = this.getModel();
        if ("sourcefieldname".equals(key)) {
            // 单据编码
            String entityNumber = getEntityNumberOfSourceBill();
            if (entityNumber == null) {
                return;
            }
            // Concatenating with "" turns a null name into the text "null", which is why the check
            // below tests for that string as well as for empty.
            String entityName = model.getValue("name") + "";
            // 第一次新增表单时，为null,需拦截，并提示
            if (StringUtils.isEmpty(entityName) || "null".equals(entityName)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("业务单据名称未录入。", "TaskRuleChildEditPlugin_12", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // 当前选中行的任务字段
            int selectedrow = model.getEntryCurrentRowIndex("entryentityfield");
            String fieldconfiguration = (String) model.getValue("fieldconfiguration", selectedrow);
            if (StringUtils.isEmpty(fieldconfiguration)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择任务字段名称。", "TaskRuleEditPlugin_15", "ssc-task-formplugin", new Object[0]));
                return;
            }
            MetadataUtil.getBillRule(entityNumber, entityName, key, this, this.getView(), fieldconfiguration);
        } else if ("changelabel".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "noticetipsflex");
            model.setValue("createtaskmodel", "0");
        }else if ("tipsclose".equals(key)){
            this.getView().setVisible(Boolean.FALSE, "noticetipsflex");
        }

    }


    /**
     * 获取来源单据编码
     *
     * @return 来源单据编码
     */
    private String getEntityNumberOfSourceBill() {
        // Returns the bound source bill's number, or null after a tip when no source bill is
        // chosen yet.
        IDataModel model = this.getModel();
        DynamicObject bindBill = (DynamicObject) model.getValue("bindbill");
        if (bindBill == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请录入来源单据。", "TaskRuleChildEditPlugin_11", "ssc-task-formplugin", new Object[0]));
            return null;
        }
        return bindBill.getString("number");
    }

    /**
     * Refuses deletion when any saved row's stored pretasks refer to the task type of the row in
     * currentIndex. An unsaved row (childpkid 0) can be deleted without a check. Each saved row's
     * record is loaded one at a time, including the record of the row being deleted.
     */
    private boolean canBeDeleted() {
        // 先判断当前的分录任务是否有后置任务，如果有则不允许删除
        IDataModel dataModel = this.getModel();
        String currentIndex = this.getPageCache().get("currentIndex");
        int index = Integer.parseInt(currentIndex);
        DynamicObject deleteRow = dataModel.getEntryRowEntity("entryentity", index);
        long deleteChildPkId = deleteRow.getLong("childpkid");
        if (deleteChildPkId == 0) {
            return true;
        }

        // The task type id is read from the in-memory row, while predecessor links come from
        // stored child records, so a predecessor added in the open child form but not saved is not
        // seen.
        Long deleteTaskTypeId = deleteRow.getLong("tasktype.id");
        DynamicObjectCollection entrys = dataModel.getEntryEntity("entryentity");
        for (DynamicObject entry : entrys) {
            long childPkId = entry.getLong("childpkid");
            if (childPkId == 0) {
                continue;
            } else {
                DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(childPkId,
                        "task_taskbill_child", "id,pretasks");
                DynamicObjectCollection preTask = taskInfo.getDynamicObjectCollection("pretasks");
                if (preTask != null && !preTask.isEmpty()) {
                    for (DynamicObject task : preTask) {
                        Long taskTypeId = (Long) task.get("fbasedataid_id");
                        // Example: deleting a row of task type 10 while another stored row lists
                        // 10 among its pretasks returns false, and deleteTask shows the "has a
                        // successor" tip.
                        if (taskTypeId.equals(deleteTaskTypeId)) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("sourcefieldnametree".equalsIgnoreCase(e.getActionId())) {
            Map<String, String> ret = (Map<String, String>) returnData;
            if (ret.size() > 0) {
                IDataModel model = this.getModel();
                int currentRowfield = this.getModel().getEntryCurrentRowIndex("entryentityfield");
                model.setValue("sourcefieldname", ret.get("alias"), currentRowfield);
                model.setValue("sourcefieldnumber", ret.get("key"), currentRowfield);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取toolbar按钮的key
        String key = evt.getItemKey();
        IPageCache pageCache = this.getPageCache();
        // 保存业务规则
        if ("bar_save".equals(key)) {
            // 获取绑定的表单
            DynamicObject dyn = (DynamicObject) this.getModel().getValue("bindbill");
            // 设置系统默认的toolbar保存按钮与业务单据规则的保存按钮重合
            this.getView().setVisible(Boolean.TRUE, "advconbaritemap");
            // 未获取到绑定的表单则直接返回
            if (dyn == null) {
                return;
            }
            String oldBindBill = pageCache.get("oldbindbill");
            String newBindBill = dyn.getString("number");
            String oldTaskoprt = pageCache.get("oldTaskoprt");
            String newTaskoprt = null;
            // When newTaskoprtnumber is absent the old operation is kept. When it holds any value
            // but "1", that value becomes the new operation. When it holds "1", newTaskoprt stays
            // null, so saveOpBizRule deletes the old bill's rules without adding new ones.
            if (pageCache.get("newTaskoprtnumber") == null) {
                newTaskoprt = oldTaskoprt;
            } else if (!pageCache.get("newTaskoprtnumber").equals("1")) {
                newTaskoprt = pageCache.get("newTaskoprtnumber");
            }

            // isParTask was written by the last canBeSaveAsPartask run, so the rule type follows
            // the most recent validation.
            if ("true".equals(this.getPageCache().get("isParTask"))) {
                saveOpBizRule(oldBindBill, newBindBill, oldTaskoprt, newTaskoprt, OpreationRuleEnum.ParTask.getValue());
            } else {
                saveOpBizRule(oldBindBill, newBindBill, oldTaskoprt, newTaskoprt, OpreationRuleEnum.Task.getValue());
            }
            // 设置系统默认的保存按钮与业务单据规则的是否联动触发
            if (StringUtils.isBlank(newTaskoprt)) {
                pageCache.put("oldTaskoprt", newTaskoprt);
            }
            // 更新缓存
            pageCache.put("oldbindbill", newBindBill);
        }
    }

    /**
     * 保存业务单据的操作业务规则
     */
    public void saveOpBizRule(String oldBindBill, String newBindBill, String oldTaskoprt, String newTaskoprt,
                              String opBizRuleId) {

        if (StringUtils.isEmpty(oldBindBill) && !StringUtils.isEmpty(newTaskoprt)) {
            // 之前绑定单据为空，现在操作不为空,则直接获取新的单据保存操作
            OpBizRuleSetServiceHelper.saveOpBizRuleSet(newBindBill, opBizRuleId, Collections.singletonList(newTaskoprt));
        } else if (!StringUtils.isEmpty(oldBindBill) && !StringUtils.isEmpty(newTaskoprt)) {
            // 之前绑定单据不为空，现在操作不为空，则先删除之前的，在增加新的
            deleteOprationRuleRecords(oldBindBill);
            // Clearing the helper's cache after deleting keeps the following save from working on
            // the deleted rule sets.
            OpBizRuleSetServiceHelper.clearCache();
            OpBizRuleSetServiceHelper.saveOpBizRuleSet(newBindBill, opBizRuleId, Collections.singletonList(newTaskoprt));
        } else if (!StringUtils.isEmpty(oldBindBill) && StringUtils.isEmpty(newTaskoprt)
                && !StringUtils.isEmpty(oldTaskoprt)) {
            // 之前绑定单据不为空，现在操作为空，则只删除之前的
            deleteOprationRuleRecords(oldBindBill);
            OpBizRuleSetServiceHelper.clearCache();
        }
    }

    private void isExistSubject() {
        // 获取当前视图的模型
        IDataModel childModel = this.getView().getView(this.getPageCache().get("childrenPageId")).getModel();
        if (!" ".equals(childModel.getValue("tasksubjectid"))) {
            Long tasksubjectid = Long.valueOf(childModel.getValue("tasksubjectid") + "");
            QFilter filter = new QFilter("id", "=", tasksubjectid);
            DeleteServiceHelper.delete("task_tasksubject", filter.toArray());

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseView view = (BaseView) e.getSource();
        // 标志位，判断是否为保存操作
        String save = this.getPageCache().get("save");
        if ((view.getStatus() == OperationStatus.EDIT || view.getStatus() == OperationStatus.VIEW)
                && (null == save || "unloadChildModel".equals(save))) {
            // This parameter marks a bill with a multi-level task still in flow; external ERP and
            // the fixed-row panel are then disabled, and the flag is kept for entryRowClick.
            if (view.getFormShowParameter().getCustomParam("isExistParTaskOnProcessing") != null) {
                // 默认打开编辑页面
                this.openShowTaskCreateRule(0, null, Boolean.TRUE);
                // 不可用辑项
                this.viewControl(view);

                this.getPageCache().put("isExistParTaskOnProcessing", "true");
                // The tip appears only on the first bind, not on the rebind after an
                // unloaded-child save.
                if (null == save) {
                    view.showTipNotification(ResManager.loadKDString("该业务单据存在正在流转的多级任务，任务相关属性不能修改，如需修改，请先将在流转的任务审批完成。", "TaskRuleEditPlugin_17", "ssc-task-formplugin", new Object[0]));
                }
            } else {
                this.openShowTaskCreateRule(0, null, Boolean.FALSE);
                this.viewNotControl(view);

                this.getPageCache().remove("isExistParTaskOnProcessing");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills a new bill. It takes the shared center from the useorg parameter, defaults the
        // applicable orgs and image/voucher flags by center type, and sets the language. It opens
        // an empty child form for row 0 and adds the org and applier task-field rows that
        // setFieldConfiguration later locks.
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Object useorg = this.getView().getFormShowParameter().getCustomParam("useorg");
        if (useorg != null) {
            if (StringUtils.isNotEmpty(useorg + "")) {
                model.setValue("ssccenter", useorg);
            }
        }
        // 根据默认共享中心设置新增单据的默认值
        DynamicObject ssccenter = (DynamicObject) model.getValue("ssccenter");
        if (ssccenter != null) {
            long ssccenterId = ssccenter.getLong("id");
            // 适用组织默认为共享中心的服务组织及其子组织（非失效）
            List<Long> orgIds = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(ssccenterId, true);
            // The helper returns the center's service org and its child orgs; the list is written
            // as an array because sscbillorgpar holds several orgs.
            model.setValue("sscbillorgpar", orgIds.toArray());

            String sscType = DutyManageDataHelper.getSSCType(ssccenterId);
            if(SSCTypeEnum.HR.getValue().equals(sscType)) {
                model.setValue("isuseimage", false);
                model.setValue("isneedimage", false);
                model.setValue("isneedvoucher", false);
            } else {
                model.setValue("isuseimage", true);
            }
        } else {
            log.info("{}异常：业务单据新增共享中心没有默认值",TaskRuleEditPlugin.class);
        }

        // 界面语言默认为当前用户语言
        String userLang = ResManager.getLanguage();
        this.getModel().setValue("uselang", userLang);
        // 创建子页面
        openShowTaskCreateRule(0, null, Boolean.FALSE);
        // 初始化子页面模型
        iniChildModel();
        model.batchCreateNewEntryRow("entryentityfield", 2);
        int currentIndex = 0;
        model.setValue("fieldconfiguration", TaskFieldConfigEnum.ORG.getFieldKey(), currentIndex);
        model.setValue("fieldconfiguration", TaskFieldConfigEnum.APPLIER.getFieldKey(), ++currentIndex);
        // "false" makes propertyChanged skip the clear-all confirmation once, when the first
        // source bill is chosen on a new bill, and set the flag to "true" for later changes.
        this.getPageCache().put("sourceBillIsChanged", "false");

        Label msgLabel = (Label) this.getView().getControl("msglabel");
        String tipsContent = ResManager.loadKDString("当前共享多级任务的默认创建模式为工作流（即在工作流中配置多个共享审核节点，业务单据中不能设置多级任务），如需在业务单据中设置多级任务（即在工作流中仅配置1个共享审核节点，业务单据中配置多级任务），请",
                "TaskRuleEditPlugin_23", "ssc-task-formplugin", new Object[0]);
        msgLabel.setText(tipsContent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set is read, so the logic below assumes single-row field changes,
        // which holds for these header fields.
        super.propertyChanged(e);

        // 属性名称
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();

        IPageCache pageCache = this.getPageCache();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // On a source-bill change it maps the bill's main org into the org field row, then asks
        // whether to clear all tasks. It skips the dialog on the first choice of a new bill and on
        // the restore that follows a cancelled change. Example: the user picks B over A and
        // cancels; confirmCallBack sets cancelChanged and puts A back, and this branch then resets
        // the flag and returns without a second dialog.
        if ("bindbill".equals(propName)) {
            Boolean cancelPropertyChanged = Boolean.FALSE;
            String cancelProStr = pageCache.get("cancelChanged");
            if (StringUtils.isNotEmpty(cancelProStr)) {
                cancelPropertyChanged = Boolean.valueOf(cancelProStr);
            }

            if (newValue == null) {
                log.info(this.getClass() + ".propertyChanged: newValue为null");
                return;
            }
            // 获取到绑定单据的编码
            String bindbill = ((DynamicObject) newValue).getString("number");
            BillEntityType dataEntityType = getDataEntityType(bindbill);
            // When the metadata lookup fails, the error is already shown; cancelChanged is set so
            // the next change of this field returns before the confirm dialog.
            if (dataEntityType == null) {
                pageCache.put("cancelChanged", "true");
                return;
            }
            MainOrgProp mainOrg = dataEntityType.getMainOrgProperty();
            // The mapping runs before the dialog, so a cancelled change also remaps, because the
            // restore of the old bill passes through here too.
            this.setFiledMapEntry(model, mainOrg);

            //更换源单据时删除所有任务信息
            Boolean soureBillIsChanged = Boolean.TRUE;
            String srceBillChangedStr = pageCache.get("sourceBillIsChanged");
            if (StringUtils.isNotEmpty(srceBillChangedStr)) {
                soureBillIsChanged = Boolean.valueOf(srceBillChangedStr);
            }
            if (!soureBillIsChanged) {
                pageCache.put("sourceBillIsChanged", "true");
                return;
            }
            if (cancelPropertyChanged) {
                pageCache.put("cancelChanged", "false");
                return;
            }

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID_SOURCE_CHANGED, this);
            String confirmTip = ResManager.loadKDString("切换来源单据将清除所有任务信息，请确认是否切换？", "TaskRuleEditPlugin_11", "ssc-task-formplugin", new Object[0]);
            // The old bill's primary key travels in the dialog's custom value; an empty value
            // tells confirmCallBack to clear the field instead of restoring it.
            String customValue = "";
            if (oldValue instanceof DynamicObject) {
                customValue = ((DynamicObject) oldValue).getPkValue() + "";
            }
            this.getView().showConfirm(confirmTip, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBacks, null, customValue);
        }else if("isneedvoucher".equals(propName)) {
            // isneedvoucher为否时，将子页面的“共享处理人为凭证制证人”参数的值设为否。
            linkageChangeIsVoucherHandler(newValue);
            // 根据isneedvoucher与任务创建模式联动显示子页面的凭证相关字段
            IFormView childView = getView().getView(getPageCache().get("childrenPageId"));
            String createTaskModel = (String) model.getValue("createtaskmodel");
            childView.setVisible((Boolean)newValue,new String[]{"flexpanelap7"});
            // The delete-voucher option is shown only while the creation mode is "1" (workflow)
            // and vouchers are needed.
            childView.setVisible((Boolean)newValue && Objects.equals(createTaskModel,"1"),new String[]{"isdelvoucher"});
            childView.setVisible((Boolean)newValue,new String[]{"isvoucherhandler"});
            // The child form is a separate page, so its visibility changes reach the client only
            // through sendFormAction.
            this.getView().sendFormAction(childView);
        }else if("createtaskmodel".equals(propName)){
            createTaskModelChanged(newValue);
        }
    }

    /**
     * Opens the child form for one task row inside the flexpanelap container. A row with childpkid
     * 0 opens in ADDNEW; otherwise it opens with the given status, or EDIT when none is given. A
     * VIEW parent forces VIEW. Example: row 2 with key 0 under an EDIT parent opens in ADDNEW and
     * caches currentIndex "2".
     */
    private void openShowTaskCreateRule(int parentEntryIndex, OperationStatus state, Boolean control) {
        BaseShowParameter parameter = new BaseShowParameter();
        // 参数规则编辑界面的标识
        parameter.setFormId("task_taskbill_child");
        // 内容框展示
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 设置要展现ID
        parameter.getOpenStyle().setTargetKey("flexpanelap");
        // 当前选中行的childpkid
        long childpkid = Long.parseLong(this.getModel().getValue("childpkid", parentEntryIndex) + "");
        // childpkid为0时为新增，否则为编辑状态
        if (childpkid != 0) {
            parameter.setPkId(childpkid);
            if (state != null) {
                parameter.setStatus(state);
            } else {
                parameter.setStatus(OperationStatus.EDIT);
            }
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        // 如果是查看事件直接设置状态为查看
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
            parameter.setStatus(OperationStatus.VIEW);
        }
        // 传递当前分录行号
        parameter.setCustomParam("parentEntryIndex", parentEntryIndex);
        // true 可编辑项 false 不可编辑项
        parameter.setCustomParam("itemControl", control);

        // Both keys are cached before showForm; every later method that reads or saves the child
        // form finds it through childrenPageId, and row writes use currentIndex.
        this.getPageCache().put("currentIndex", parentEntryIndex + "");
        this.getPageCache().put("childrenPageId", parameter.getPageId());
        this.getView().showForm(parameter);
    }

    private void validateErrorInFo(OperationResult isSuccess) {
        // Joins every error message from every validate result, one per line, and shows the
        // trimmed text as a tip for 3000 milliseconds.
        StringBuilder sb = new StringBuilder();
        List<ValidateResult> errorListValidate = isSuccess.getValidateResult().getValidateErrors();
        for (int i = 0; i < errorListValidate.size(); i++) {
            ValidateResult validateResult = errorListValidate.get(i);
            List<OperateErrorInfo> errorInfoList = validateResult.getAllErrorInfo();
            for (int j = 0; j < errorInfoList.size(); j++) {
                sb.append(errorInfoList.get(j).getMessage()).append('\n');
            }
        }
        this.getView().showTipNotification(sb.toString().trim(), 3000);
    }

    private void closePage() {
        // Sends a closeWindow client action for the current child page. The cached page id is left
        // as is; callers open another child form afterwards, which replaces it.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("pageId", this.getPageCache().get("childrenPageId"));
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("closeWindow", paramMap);
    }

    private OperationResult invokeBillOperation() {
        // Runs the child form's save with isshowmessage false, so the platform shows no message
        // and callers report errors through validateErrorInFo.
        log.info("this.getPageCache().get(\"childrenPageId\")  :" + this.getPageCache().get("childrenPageId"));
        IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("isshowmessage", "false");
        OperationResult operationResult = childView.invokeOperation("save", option);
        if (operationResult.isSuccess()) {
            // After a successful save, the child's refreshed data is cached and pushed to the
            // client; callers read the new key from the first success primary key.
            childView.getModel().updateCache();
            this.getView().sendFormAction(childView);
        }
        return operationResult;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate
                && "newentry".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            BaseView view = (BaseView) this.getView();
            // 如果是查看状态，则直接禁止添加行
            if (view.getStatus().equals(OperationStatus.VIEW)) {
                args.cancel = true;
            } else {
                // 先保存当前的分录任务
                if (!savedAsPartask(true) || !checkEntryentitylevel()) {
                    args.cancel = true;
                } else {
                    saveAndValidate(args);
                }
            }
        } else if (args.getSource().getClass().getTypeName().equals("kd.bos.entity.operate.Save")) {
            IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));
            IDataModel childModel = childView.getModel();
            // When the child model has no data, the save proceeds without any task checks; the
            // "unloadChildModel" flag makes beforeBindData reopen the child form after the rebind.
            if (!childModel.isDataLoaded()) {
                this.getPageCache().put("save", "unloadChildModel");
                return;
            }

            // 先依据当前的业务单据创建出一个多级任务
            boolean canBeSaved = false;
            try {
                canBeSaved = canBeSaveAsPartask(false);
            } catch (Throwable e) {
                if (e instanceof KDException) {
                    KDException kdException = (KDException) e;
                    if ("taskType".equals(kdException.getErrorCode().getCode())) {
                        this.getView().showTipNotification(ResManager.loadKDString("新增分录任务类型为空，请录入任务类型。",
                                "TaskRuleEditPlugin_9", "ssc-task-formplugin", new Object[0]));
                    }
                }
                log.warn("多级任务校验", e);
            }
            if (!canBeSaved) {
                args.setCancel(true);
                return;
            }
            OperationResult isSuccess = invokeBillOperation();
            if (!isSuccess.isSuccess()) {
                validateErrorInFo(isSuccess);
                args.cancel = true;
                return;
            }

            Long childPkId = (Long) isSuccess.getSuccessPkIds().get(0);
            int entryIndex = Integer.parseInt(this.getPageCache().get("currentIndex"));
            // The key goes to the row cached as currentIndex, the row whose child form was just
            // saved.
            this.getModel().setValue("childpkid", childPkId, entryIndex);

            //同一任务类型不可重复
            HashMap<String, String> repTaskTypes = checkRepeatabilityOfEntryProp("entryentity",
                    "tasktype.id");
            if (repTaskTypes.size() > 0) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("单据任务分录：%s行的任务类型相同。",
                                "TaskRuleEditPlugin_24", "ssc-task-formplugin", new Object[0]),
                                String.join("、", repTaskTypes.values())));
                args.cancel = true;
                return;
            }

            // 任务级次相同时仅提示确认，不阻止保存
            String createTaskModel = (String)getView().getModel().getValue("createtaskmodel");
            if("1".equals(createTaskModel)){// 工作流
                // A confirmed flag means this save was reissued from confirmCallBack, so the level
                // check is skipped once and the flag is removed for the next save.
                boolean confirmedTaskLevel =  "true".equals(getPageCache().get(CACHE_CONFIRM_SAME_TASKLEVEL));
                if(confirmedTaskLevel) {
                    getPageCache().remove(CACHE_CONFIRM_SAME_TASKLEVEL);
                } else {
                    HashMap<String, String> repTaskLevels = checkRepeatabilityOfEntryProp("entryentity","tasktype.tasklevel");
                    if (repTaskLevels.size() > 0) {
                        String confirmMsg = String.format(ResManager.loadKDString("当前业务单据配置了多个相同任务级次（任务级次为%s）的任务类型，如果工作流中有多个该任务级次的共享审核节点，会重复创建共享任务，是否确认保存？",
                                "TaskRuleEditPlugin_22", "ssc-task-formplugin", new Object[0]), repTaskLevels.keySet());
                        this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_REPETITION_TASKLEVEL, this));
                        // The current save is cancelled; on Yes, confirmCallBack reissues it with
                        // the confirmation flag set.
                        args.cancel = true;
                        return;
                    }
                }
            }

            // Marks a normal save so that beforeBindData does not reopen the child form on the
            // rebind after saving.
            this.getPageCache().put("save", "save");
        }
    }

    /**
     * 保存并执行校验
     *
     * @param args 操作参数
     */
    private boolean saveAndValidate(BeforeDoOperationEventArgs args) {
        OperationResult isSuccess = invokeBillOperation();
        if (isSuccess.isSuccess()) {
            Long childPkId = (Long) isSuccess.getSuccessPkIds().get(0);
            setChildPkId(childPkId);
            // 关闭页面
            this.closePage();
            return true;
        } else {
            validateErrorInFo(isSuccess);
            args.cancel = true;
            return false;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getSource() instanceof AbstractOperate && "newentry".equals(
                ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey())) {
            DynamicObjectCollection entryCount = this.getModel().getEntryEntity("entryentity");
            // newentry appends at the end, so the last index is the row just added.
            int parentEntryIndex = entryCount.size() - 1;
            openShowTaskCreateRule(parentEntryIndex, null, Boolean.FALSE);
        } else if ("save".equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            IDataModel model = this.getModel();
            DynamicObjectCollection entryInfos = (DynamicObjectCollection) model
                    .getValue("entryentity");
            List<Long> childPkIds = new ArrayList<>(2);
            for (DynamicObject entry : entryInfos) {
                childPkIds.add(entry.getLong("childpkid"));
            }

            // The bill's own id is passed to the flow service as billTypeId, together with the
            // shared center id.
            Object billTypeId = model.getValue("id");
            Object sscId = ((DynamicObject) model.getValue("ssccenter")).get("id");
            // The multi-level test reads taskoriginal from the stored child records, which the
            // child save in beforeDoOperation has just updated.
            if (isParTaskAfterSave()) {
                // 保存多级任务流向定义并设置后置任务
                ParTaskFlowAnaFromBill.saveParTaskFlowDef(sscId, billTypeId, childPkIds);
                autoSetNextTaskType(childPkIds);
            } else {
                // 清除所有的后置任务
                clearNextTaskField(childPkIds);
                // 清除之前已经定义了的多级任务
                deleteParTaskDef(sscId, billTypeId);
            }

            // For the bill save, the first success primary key is the saved bill's id.
            Long pkId = (Long) afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
            this.billUpdateAndLockField(pkId);
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("task_del".equals(operateKey)) {
            this.deleteTask();
        }

    }

    /**
     * 删除事件
     */
    private void deleteTask() {
        BaseView view = (BaseView) this.getView();
        // 先判断当前的分录任务是否有后置任务，如果有则不允许删除
        if (!canBeDeleted()) {
            view.showTipNotification(ResManager.loadKDString("该任务存在后置任务,请先删除。",
                    "TaskRuleEditPlugin_14", "ssc-task-formplugin", new Object[0]));
            return;
        }
        IPageCache pageCache = this.getPageCache();
        IDataModel model = this.getModel();
        // 如果为查看状态则不应该进行删除操作
        if (!view.getStatus().equals(OperationStatus.VIEW)) {
            String currentIndex = pageCache.get("currentIndex");
            int index = Integer.parseInt(currentIndex);
            int count = model.getEntryRowCount("entryentity");
            // 关闭页面
            this.closePage();
            // 删除选择项的分录
            if (model.getValue("childpkid", index) != null) {
                Long childpkid = Long.valueOf(model.getValue("childpkid", index) + "");
                // 查询该单据是否存在Subject,如果存在则进行删除，保存/取消时自动触发删除事件，新增未保存时则需手动删除
                if (childpkid == 0) {
                    this.isExistSubject();
                }
            }
            model.deleteEntryRow("entryentity", index);
            // 如果当前分录只有一行，则在最后一行新增一行
            if (count != 1) {
                openShowTaskCreateRule(0, null, Boolean.FALSE);
            } else {
                model.createNewEntryRow("entryentity");
                // 打开第一行分录的子页面
                openShowTaskCreateRule(0, null, Boolean.FALSE);
            }
        }
    }

    /**
     * 单据状态变为最终，锁定来源单据字段
     */
    private void billUpdateAndLockField(Long pkId) {
        // Called only after a successful bill save: sets the stored status to "C", then disables
        // the source-bill field.
        billStatusUpdate(pkId);
        lockSourceBillField();
    }

    /**
     * 变更为最终状态
     */
    private void billStatusUpdate(Long pkId) {
        // Reloads only id and status and saves them through SaveServiceHelper, apart from the
        // form's own save, so the form model keeps its old status value.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, "task_taskbill", "id,status");
        bill.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * 锁定来源单据字段
     */
    private void lockSourceBillField() {
        // The bound bill becomes read-only for the rest of this page session.
        this.getView().setEnable(Boolean.FALSE, "bindbill");
    }

    /**
     * 在保存后删除已经有的多级任务
     */
    private void deleteParTaskDef(Object sscId, Object billTypeId) {
        // Removes every multi-level flow definition stored for this shared center and bill.
        new ParTaskFlowServiceImpl().deleteAllDef(sscId, billTypeId);
    }

    /**
     * 清除后置任务
     *
     * @param childPkIds 分录ID
     */
    private void clearNextTaskField(List<Long> childPkIds) {
        // Loads only the nexttasks field of each listed child, empties it, saves, refreshes the
        // parent view and reopens row 0's child form so it shows the stored values.
        String selectField = "nexttasks";
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "in", childPkIds);
        DynamicObject[] qryResult = BusinessDataServiceHelper.load("task_taskbill_child", selectField, qFilters);
        for (DynamicObject dyo : qryResult) {
            dyo.set("nexttasks", "");
        }
        SaveServiceHelper.save(qryResult);
        this.getView().updateView();
        openShowTaskCreateRule(0, null, Boolean.FALSE);
    }

    private void setChildPkId(Long childPkId) {
        // Uses the model's current entry row rather than the cached currentIndex, then caches the
        // model so the key survives the next request.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().setValue("childpkid", childPkId, index);
        this.getModel().updateCache();
    }

    /**
     * 根据单据类型查询任务量化系数
     */
    public DynamicObject queryCoefficients(Object billtypeId) {
        // Returns the first quantification-coefficient record whose base type matches, fully
        // loaded, or null when none matches.
        QFilter billTypeFilter = new QFilter("basetype", "=", billtypeId);
        DynamicObjectCollection resultcollection = QueryServiceHelper.query("task_taskquantcoefficient", "id",
                new QFilter[]{billTypeFilter});
        if (resultcollection != null && resultcollection.size() != 0) {
            DynamicObject opinionDy = BusinessDataServiceHelper
                    .loadSingle(resultcollection.get(0).getLong("id"), "task_taskquantcoefficient");
            return opinionDy;
        }
        return null;
    }

    /**
     * 根据单据类型和任务类型查询处理意见配置
     */
    public DynamicObject queryTaskOpinion(Object billtypeId, Object tasktypeId) {
        // Returns one deal-opinion configuration matching both the base type and a task type in
        // its opinion entry.
        ORM orm = ORM.create();
        QFilter billTypeFilter = new QFilter("basetype", "=", billtypeId);
        QFilter taskTypeFilter = new QFilter("opiniontypeentry.tasktype", "=", tasktypeId);
        return orm.queryOne("task_dealopinionsopen", new QFilter[]{billTypeFilter, taskTypeFilter});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String key = baseData.getKey();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        Object sscObj = getModel().getValue("ssccenter_id");

        if ("sscbillorgpar".equals(key)) {
            OrgF7ViewShowHelper.beforeF7Select(e, (Long) sscObj);
        } else if ("bindbill".equals(key)) {
            // 来源单据只允许选表单
            QFilter typeFilter = new QFilter("modeltype", "in", Arrays.asList("BillFormModel", "BaseFormModel"));
            qFilters.add(typeFilter);
            showParameter.setCaption(ResManager.loadKDString("业务对象列表",
                    "TaskRuleEditPlugin_4", "ssc-task-formplugin", new Object[0]));
        } else if ("group".equals(key)) {
            //分组
            QFilter sscFilter = new QFilter("ssccenter","=",sscObj);
            // The same center filter is set on the group tree and on the list, so both panes show
            // only this center's groups.
            showParameter.getTreeFilterParameter().setQFilters(Collections.singletonList(sscFilter));
            //树形分组
            qFilters.add(sscFilter);
        } else if ("taskpool".equals(key)) {
            DynamicObject bindbill = (DynamicObject) getModel().getValue("bindbill_new");
            // Without a chosen source bill the task-pool F7 is cancelled, since the pool is
            // filtered by that bill.
            if (bindbill != null) {// 按来源单据过滤任务池
                Object id = bindbill.getPkValue();
                qFilters.add(new QFilter("bill_new.FBasedataId", "=", id));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写来源单据。",
                        "TaskRuleEditPlugin_25", "ssc-task-formplugin", new Object[0]));
                e.setCancel(true);
            }
        } else if ("bindbill_new".equals(key)){
            QFilter typeFilter = new QFilter("modeltype", "in", Arrays.asList("BillFormModel", "BaseFormModel"));
            qFilters.add(typeFilter);
            DynamicObject groupDo = (DynamicObject) this.getModel().getValue("group");
            // With a group chosen, the list is narrowed to the objects the helper returns for this
            // center and the group's long number; an empty result leaves only the model-type
            // filter.
            if(groupDo != null){
                Long sscId = ((DynamicObject) this.getModel().getValue("ssccenter")).getLong("id");
                String longNumber = groupDo.getString("longnumber");
                List<String> bindBillList = TaskBillClassifyHelper.getAllUpBindBillByClassify(sscId, longNumber);
                if(CollectionUtils.isNotEmpty(bindBillList)) {
                    // 限定为按分组取得的业务对象范围
                    QFilter idFilter = new QFilter("id", "in", bindBillList);
                    qFilters.add(idFilter);
                }
            }
        }

    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent event) {
        BasedataEdit baseData = (BasedataEdit) event.getSource();
        String key = baseData.getKey();

        FormShowParameter showParameter = event.getShowParameter();

        // Quick-adding an external ERP opens its form as a modal dialog.
        if("externalerp".equals(key)){
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
    }

    private boolean isParTask(List<DynamicObject> taskInfo) {
        // True when at least one task has taskoriginal "2", the multi-level marker.
        return !getParTaskFormBillChild(taskInfo).isEmpty();
    }

    private boolean isParTaskAfterSave() {
        // Checks the stored child records by the rows' childpkid values, so only saved data
        // counts; rows with key 0 match no record.
        IDataModel model = this.getModel();
        DynamicObjectCollection taskInfo = model.getEntryEntity("entryentity");
        List<Long> childPkIds = new ArrayList<>(taskInfo.size());
        for (DynamicObject dyo : taskInfo) {
            childPkIds.add(dyo.getLong("childpkid"));
        }

        QFilter[] qfilters = {new QFilter("id", "in", childPkIds)};
        DynamicObjectCollection qryResult = QueryServiceHelper.query("task_taskbill_child", "taskoriginal", qfilters);
        for (DynamicObject dyo : qryResult) {
            if ("2".equals(dyo.getString("taskoriginal"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * 从分录信息中获取出多级任务(taskoriginal)的任务类型
     */
    private List<DynamicObject> getParTaskFormBillChild(List<DynamicObject> taskInfo) {
        // Returns the task type objects, in row order, of the tasks whose taskoriginal is "2".
        String taskSource;
        List<DynamicObject> parTaskList = new ArrayList<>(4);
        for (DynamicObject taskInfoDyn : taskInfo) {
            taskSource = taskInfoDyn.getString("taskoriginal");
            // 判断是否为多级任务
            if ("2".equals(taskSource)) {
                parTaskList.add(taskInfoDyn.getDynamicObject("tasktype"));
            }
        }

        return parTaskList;
    }

    /**
     * 封装DynamicObject当前任务类型以及任务流向
     *
     * @param removeChildPkId 当前分录的childpkid，改用子页面中的数据
     * @param unEdit          为true时不将未保存的新增分录纳入
     */
    private List<DynamicObject> getTaskFromBillChild(DynamicObjectCollection entryInfo, Long removeChildPkId,
                                                     boolean unEdit) throws Exception {
        List<DynamicObject> taskList = new ArrayList<>(4);
        List<Long> childPkIds = new ArrayList<>(entryInfo.size());
        for (DynamicObject dyo : entryInfo) {
            // 判断分录中childpkid是否0，即未保存的新增分录
            Long childPkId = dyo.getLong("childpkid");
            // With unEdit true, a 0 key goes into the query list and matches no stored record.
            if (childPkId.equals(0L) && !unEdit) {
                DynamicObject addnew = getAlterTaskInfo();
                taskList.add(addnew);
                continue;
            }

            childPkIds.add(childPkId);
        }

        // 判断当前分录移除是否已经在存
        if (childPkIds.contains(removeChildPkId)) {
            // Passing the Long object makes List.remove drop that value rather than an element at
            // that index.
            childPkIds.remove(removeChildPkId);
            DynamicObject addnew = getAlterTaskInfo();
            taskList.add(addnew);
        }

        QFilter[] qfilters = {new QFilter("id", "in", childPkIds)};
        // Only tasktype, taskoriginal and pretasks are loaded, the fields the flow checks read.
        DynamicObject[] qryResult = BusinessDataServiceHelper.load("task_taskbill_child",
                "tasktype,taskoriginal,pretasks", qfilters);
        taskList.addAll(Arrays.asList(qryResult));

        return taskList;
    }

    /**
     * 获取子界面中的任务信息
     *
     * @throws KDException 子界面未设置任务类型时
     */
    private DynamicObject getAlterTaskInfo() {
        // Copies the child form's task type, task source, predecessors and voucher-handler flag
        // into a new unsaved object, so that unsaved edits take part in the checks. The
        // KDException with code "taskType" is caught by savedAsPartask and beforeDoOperation,
        // which turn it into a tip.
        IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));
        IDataModel childModel = childView.getModel();
        Object taskType = childModel.getValue("tasktype");
        Object taskSource = childModel.getValue("taskoriginal");
        Object preTasks = childModel.getValue("pretasks");
        Object isVoucherHandler = childModel.getValue("isvoucherhandler");
        // 未设置任务类型
        if (taskType == null) {
            throw new KDException(new ErrorCode("taskType", "exception"));
        }

        DynamicObject addnew = BusinessDataServiceHelper.newDynamicObject("task_taskbill_child");
        addnew.set("tasktype", taskType);
        addnew.set("taskoriginal", taskSource);
        addnew.set("pretasks", preTasks);
        addnew.set("isvoucherhandler", isVoucherHandler);

        return addnew;
    }

    /**
     * 校验子界面分录的任务优先级信息
     */
    private boolean checkEntryentitylevel() {
        // The child form's priority entry must contain exactly one default row. No rows, or rows
        // with no default, show the "no default" tip; two or more defaults show the "only one"
        // tip.
        IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));
        IDataModel childModel = childView.getModel();
        DynamicObjectCollection objects = childModel.getEntryEntity("entryentitylevel");
        if (null != objects && objects.size() > 0) {
            int defaultNum = 0;
            for (DynamicObject obj : objects) {
                boolean isdefault = obj.getBoolean("isdefault");
                if (isdefault) {
                    defaultNum++;
                }
            }
            if (defaultNum == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择默认优先级。",
                        "TaskRuleChildSaveValidatorPlugin_18", "ssc-task-opplugin", new Object[0]));
                return false;
            } else if (defaultNum > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能设置一条默认优先级，请检查。",
                        "TaskRuleChildSaveValidatorPlugin_19", "ssc-task-opplugin", new Object[0]));
                return false;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未选择默认优先级。",
                    "TaskRuleChildSaveValidatorPlugin_18", "ssc-task-opplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void deleteOprationRuleRecords(String billnumber) {
        // Deletes the rule set of every OpreationRuleEnum value for the bill, so a switch between
        // the Task and ParTask rules leaves no stale rule behind.
        for (OpreationRuleEnum ruleEnum : OpreationRuleEnum.values()) {
            String opBizRule = ruleEnum.getValue();
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(billnumber, opBizRule);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles the three confirm dialogs. Source change on Yes clears the tasks, task pool and
        // apply condition; otherwise it restores the old bill. Form change on Yes clears the
        // tasks. Repeated task level on Yes reissues the save with the confirmation flag set.
        super.confirmCallBack(event);
        if (CALLBACKID_SOURCE_CHANGED.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                //清除分录信息
                clearEntrys();
                //清空特殊字段
                getModel().setValue("taskpool", null);//清空任务池
                getModel().setValue("applycond", null);//清空申请条件
            } else {
                // The flag is set before the restore, because the restore fires propertyChanged
                // again, which reads and clears it instead of opening another dialog.
                this.getPageCache().put("cancelChanged", "true");
                String customValue = event.getCustomVaule();
                if (StringUtils.isNotEmpty(customValue) && !"null".equals(customValue)) {
                    this.getModel().setValue("bindbill", customValue);
                } else {
                    this.getModel().setValue("bindbill", null);
                }
            }
        } else if (CALLBACKID_FORM_CHANGED.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                clearEntrys();
            }
        } else if (CALLBACKID_REPETITION_TASKLEVEL.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                getPageCache().put(CACHE_CONFIRM_SAME_TASKLEVEL, "true");
                // The reissued save runs beforeDoOperation again, which sees the confirmation
                // flag; a failure with a message is shown as an error.
                OperationResult result =  getView().invokeOperation("save");
                if(!result.isSuccess() && StringUtils.isNotEmpty(result.getMessage())) {
                    getView().showErrorNotification(result.getMessage());
                }
            }
        }
    }

    private void clearEntrys() {
        // Deletes all task rows by their indices ([0, 1, 2] for three rows), adds one empty row
        // and opens its child form in ADDNEW, then resets the child model to fresh data.
        IDataModel dataModel = getModel();
        int entryCount = dataModel.getEntryRowCount("entryentity");
        int[] rowIndex = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            rowIndex[i] = i;
        }
        dataModel.deleteEntryRows("entryentity", rowIndex);
        dataModel.createNewEntryRow("entryentity");
        openShowTaskCreateRule(0, null, Boolean.FALSE);
        iniChildModel();
    }

    private void autoSetNextTaskType(List<Long> childPkIds) {
        // Loads the listed children with taskoriginal <= "2", builds their flow graph and writes
        // each task's successor names, joined by commas, into nexttasks; a node that is absent or
        // has no successors gets "". It then saves, refreshes and reopens row 0's child form.
        String selectField = "tasktype,pretasks,nexttasks";
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("id", "in", childPkIds);
        qFilters[1] = new QFilter("taskoriginal", "<=", "2");
        DynamicObject[] qryResult = BusinessDataServiceHelper.load("task_taskbill_child", selectField, qFilters);

        Map<String, ParTaskFlowNodeMeta> defMap = new HashMap<>(4);
        getParTaskFlowByEntryInfo(defMap, Arrays.asList(qryResult));
        for (DynamicObject dyo : qryResult) {
            String taskTypeName = dyo.getDynamicObject("tasktype").getLocaleString(
                            "name").getLocaleValue();
            // The graph is keyed by localized task type name, so the lookup uses the same name
            // that getParTaskFlowByEntryInfo stored.
            ParTaskFlowNodeMeta mapValue = defMap.get(taskTypeName);
            if (mapValue == null) {
                dyo.set("nexttasks", "");
            } else {
                List<String> nextTaskList = mapValue.getChildNodeIdList();
                if (nextTaskList != null && !nextTaskList.isEmpty()) {
                    String nextTasks = getNextTasks(nextTaskList);
                    dyo.set("nexttasks", nextTasks);
                } else {
                    dyo.set("nexttasks", "");
                }
            }
        }

        SaveServiceHelper.save(qryResult);
        this.getView().updateView();
        openShowTaskCreateRule(0, null, Boolean.FALSE);
    }

    private String getNextTasks(List<String> nextTaskList) {
        // Joins names with commas and no spaces: [A, B, C] gives "A,B,C", and an empty list gives
        // "".
        StringBuilder strBuilder = new StringBuilder();
        int i = 0;
        for (String nextTask : nextTaskList) {
            if (i > 0) {
                strBuilder.append(',');
            }

            strBuilder.append(nextTask);
            i++;
        }

        return strBuilder.toString();
    }

    private void iniChildModel() {
        // Does nothing without a cached child page. Otherwise it replaces the child model's data
        // with new default data between beginInit and endInit, then caches it so the reset
        // persists.
        String pageId = this.getPageCache().get("childrenPageId");
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView childView = this.getView().getView(pageId);
            IDataModel childModel = childView.getModel();
            childModel.beginInit();
            childModel.createNewData();
            childModel.endInit();
            childModel.updateCache();
        }
    }

    private List<String> getTaskName(List<DynamicObject> parTaskList) {
        // Maps task type objects to their localized names, keeping order, for comparison with
        // start-node names.
        List<String> parTaskNaemList = new ArrayList<>(4);
        for (DynamicObject parTask : parTaskList) {
            String parTaskName = parTask.getLocaleString("name").getLocaleValue();
            parTaskNaemList.add(parTaskName);
        }

        return parTaskNaemList;
    }

    /**
     * 根据绑定的单据编码获取业务实体类型，失败时返回null
     */
    private BillEntityType getDataEntityType(String entityNumber) {
        // Any exception from the lookup or from the cast to BillEntityType shows an error with its
        // message, is logged, and yields null.
        BillEntityType entityType = null;
        try {
            entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            String errorInfo = String.format(
                    ResManager.loadKDString("数据异常，请重新选择或联系管理员。异常信息：%s。",
                            "TaskRuleEditPlugin_16", "ssc-task-formplugin",
                            new Object[0]),
                    e.getMessage());
            this.getView().showErrorNotification(errorInfo);
            log.error(this.getClass() + ".getDataEntityType: " + e);
        }
        return entityType;
    }

    /**
     * 将单据的主业务组织属性同步到任务字段的分录行中的【来源字段】字段中
     */
    private void setFiledMapEntry(IDataModel model, MainOrgProp mainOrg) {
        // For org rows it writes the main org's display name to sourcefieldname and its property
        // name to sourcefieldnumber. Other rows only have sourcefieldname cleared. A null main org
        // changes nothing.
        int rowCount = model.getEntryRowCount("entryentityfield");
        if (mainOrg == null) {
            log.info(this.getClass() + ".setFiledMapEntry，获取主业务组织为null");
            return;
        }
        for (int i = 0; i < rowCount; i++) {
            String fieldConfig = (String) model.getValue("fieldconfiguration", i);
            // 组织
            if (TaskFieldConfigEnum.ORG.getFieldKey().equals(fieldConfig)) {
                model.setValue("sourcefieldname", mainOrg.getDisplayName(), i);
                model.setValue("sourcefieldnumber", mainOrg.getName(), i);
            } else {
                model.setValue("sourcefieldname", null, i);
            }
        }
    }

    /**
     * 页面编辑项不可编辑
     */
    private void viewControl(IFormView view) {
        // Passes FALSE to itemControl to disable the external ERP field and the fixed-row panel.
        itemControl(Boolean.FALSE, view);
    }

    /**
     *  页面编辑项可编辑
     */
    private void viewNotControl(IFormView view) {
        // Passes TRUE to itemControl to enable the same two controls.
        itemControl(Boolean.TRUE, view);
    }

    /**
     * 页面项进行控制
     *
     * @param enable 是否可编辑
     */
    private void itemControl(Boolean enable, IFormView view) {
        // 外部ERP
        view.setEnable(enable, "externalerp");
        // 分录固定行面板
        view.setEnable(enable, "cardentryfixrowap");
    }

    /**
     * isneedvoucher为否时，将子页面及其他分录的“共享处理人为凭证制证人”参数的值设为否。
     */
    private void linkageChangeIsVoucherHandler(Object changeData) {
        // Boolean.parseBoolean is true only for the text "true" in any case, so every other value
        // counts as "off". It returns early when the child model is not loaded; otherwise it
        // clears the child's flag and updates the other stored rows directly.
        if (Boolean.parseBoolean(changeData.toString()) != true) {
            IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));
            IDataModel childModel = childView.getModel();
            if (!childModel.isDataLoaded()) {
                return;
            }

            childModel.setValue("isvoucherhandler", Boolean.FALSE);
            DynamicObject[] needChangeDatas = getOtherChildEntries();
            for (DynamicObject item : needChangeDatas) {
                item.set("isvoucherhandler", Boolean.FALSE);
            }

            SaveServiceHelper.update(needChangeDatas);
        }
    }

    private DynamicObject[] getOtherChildEntries() {
        // Collects the keys of every row except currentIndex, including 0 for unsaved rows, and
        // loads those stored children whose voucher-handler flag is "1".
        int currentIndex = Integer.parseInt(this.getPageCache().get("currentIndex"));
        DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
        List<Long> otherChildPkIds = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            if (i != currentIndex) {
                otherChildPkIds.add(entries.get(i).getLong("childpkid"));
            }
        }
        QFilter filter1 = new QFilter("id", "in", otherChildPkIds);
        QFilter filter2 = new QFilter("isvoucherhandler", "=", "1");
        return BusinessDataServiceHelper.load("task_taskbill_child", "id,isvoucherhandler", new QFilter[]{filter1, filter2});
    }

    /**
     * 检查分录中某字段在各行的值是否重复，返回重复的值及其行索引
     */
    private HashMap<String, String> checkRepeatabilityOfEntryProp(String entryKey, String propKey) {
        // Returns each value that repeats in the entry, mapped to a bracketed list of the
        // zero-based rows that hold it; values seen once are left out.
        DynamicObjectCollection entryCol = getModel().getEntryEntity(entryKey);
        // 属性值、属性值的第一段行索引用于判断属性值是否重复检查
        HashMap<String, String> firstTouchPropValues = new HashMap<>();
        // 属性值、重复的属性值行索引用于最终返回值与错误提示信息
        HashMap<String, String> repPropValues = new HashMap<>();
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject row = entryCol.get(i);
            // 获取各行属性
            String propValue = row.getString(propKey);

            if (firstTouchPropValues.containsKey(propValue)) {
                // 在firstTouchPropValues中已经存在该属性值，说明该属性值重复了
                String cellIndexStr = ", " + i + "]";
                String indexStr;
                if (repPropValues.containsKey(propValue)) {
                    // 不是第一重复行
                    indexStr = repPropValues.get(propValue).replace("]", cellIndexStr);
                } else {
                    // 是第一个重复行
                    indexStr = "[" + firstTouchPropValues.get(propValue) + cellIndexStr;
                }
                // 将属性值的第一段行索引与重复行索引拼接起来，存到repPropValues中
                repPropValues.put(propValue, indexStr);
            } else {
                // 第一次出现这个属性值，存到firstTouchPropValues中去
                firstTouchPropValues.put(propValue, String.valueOf(i));
            }
        }
        return repPropValues;
    }

    private void createTaskModelChanged(Object newValue) {
        // Mode "0" is the non-workflow creation mode. The method passes the mode to the child form
        // and rebuilds its task-source options, skipping values that are substrings of "3" in that
        // mode. It shows nexttasks only in that mode, also hides the delete-voucher option there,
        // and pushes the changes to the client.
        if (newValue == null) {
            return;
        }

        final boolean sscCreateTaskModel = ("0".equals(newValue.toString()));
        IFormView childView = getView().getView(this.getPageCache().get("childrenPageId"));
        IDataModel childModel = childView.getModel();
        ComboEdit taskoriComboEdit = childView.getControl("taskoriginal");
        ComboProp taskOriComboProp = (ComboProp)childModel.getProperty("taskoriginal");

        childModel.setValue("parentcreatetaskmodel",newValue);// 由于任务原则分录内容需根据该字段的变化来控制多级任务的显示
        List<ValueMapItem> vmItems = taskOriComboProp.getComboItems();
        List<ComboItem> cbItems = new ArrayList<>(vmItems.size());
        for (ValueMapItem vmItem : vmItems) {
            if(sscCreateTaskModel && "3".contains(vmItem.getValue())) {
                continue;
            }

            ComboItem cbItem = new ComboItem();
            cbItem.setValue(vmItem.getValue());
            cbItem.setCaption(vmItem.getName());
            // Each option keeps its metadata visibility, so options hidden by metadata stay hidden
            // after the rebuild.
            cbItem.setItemVisible(vmItem.isItemVisible());
            cbItems.add(cbItem);
        }

        taskoriComboEdit.setComboItems(cbItems);
        // 任务创建模式不为工作流时才显示后置任务
        childView.setVisible(sscCreateTaskModel,"nexttasks");
        if(sscCreateTaskModel){
            childView.setVisible(Boolean.FALSE,"isdelvoucher");
        }
        this.getView().sendFormAction(childView);
    }
}
