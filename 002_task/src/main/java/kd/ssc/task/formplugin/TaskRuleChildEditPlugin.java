/*
 * Drives a child form for editing one task rule, opened from a parent rule page whose model
 * supplies the source bill, shared service center, creation mode and task-type entry rows. Button
 * clicks open picker or editor forms, each tagged with a close-callback action id, and
 * closedCallBack routes the returned data by that id back into header fields or the current entry
 * row. propertyChanged sends each edited field to a handler that checks timeliness against warning
 * time and priority order, or clears fields that depend on it. beforeF7Select narrows lookup lists
 * by the shared center and the parent's data. Notices are raised on the parent view and then
 * pushed with sendFormAction, and the page caches carry values between events that fire in
 * separate requests.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.function.SscFunctionTypes;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.business.helper.TaskMultiLangHelper;
import kd.ssc.task.common.OperationUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.util.SSCBosUtil;

/**
 * 新增、修改规则 头部打开子页面
 */
public class TaskRuleChildEditPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener,
        AfterF7SelectListener, BeforeQuickAddNewListener {

    /**
     * log
     */
    public static final Log log = LogFactory.getLog(TaskRuleChildEditPlugin.class);
    /**
     * Page-cache key for the serialized property tree built in showConditionForm; the put there
     * uses the same text as a literal, so both spellings must change together.
     */
    private static final String CACHEKEY_FIELD_NODES = "fieldnodes";

    /**
     * Per-instance flag, so timelineChanged shows the "configure priority first" tip at most once
     * for the life of this plugin object, however many rows lack a priority.
     */
    private boolean neverShowSetPriorityTipsFlag = true;

    /**
     * Page-cache key for the shared service center id, stored as a string by afterBindData and
     * read back by beforeQuickAddNew for the priority quick-add form.
     */
    private static final String SSC_ID = "sscId";

    /**
     * Wires listeners once per form instance. The control keys used here are the same strings
     * click, beforeF7Select and closedCallBack compare against, so renaming a control on the form
     * means updating those comparisons too.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Each text control registered for button clicks is sent to click(), which uses the
        // control key to choose the form to open.
        TextEdit tasksubject = this.getControl("tasksubject");// 任务主题
        tasksubject.addButtonClickListener(this);

        TextEdit billAttConf = this.getControl("billattriconfig");// 业务单据属性配置
        billAttConf.addButtonClickListener(this);

        TextEdit billoprt = this.getControl("taskoprt");// 申请任务成功后单据操作
        billoprt.addButtonClickListener(this);

        TextEdit executeoprt = this.getControl("executeoprt");// 执行任务时单据操作
        executeoprt.addButtonClickListener(this);

        TextEdit reverseoprt = this.getControl("reverseoprt");// 反审核时单据操作
        reverseoprt.addButtonClickListener(this);

        TextEdit priEdit = this.getControl("priorityrule");
        priEdit.addButtonClickListener(this);

        TextEdit checkConditionEdit = this.getControl("checkcondition");
        checkConditionEdit.addButtonClickListener(this);

        // Both toolbars send item clicks to itemClick, which acts only on the item that deletes
        // priority-level rows.
        addItemClickListeners("advcontoolbarap");
        addItemClickListeners("advcontoolbarap3");

        // Every base-data field registered here goes through beforeF7Select, which cancels the
        // lookup whenever childssc is empty.
        BasedataEdit tasktype = this.getControl("tasktype");
        tasktype.addBeforeF7SelectListener(this);

        BasedataEdit datainsightschema = this.getControl("datainsightschema");
        datainsightschema.addBeforeF7SelectListener(this);

        BasedataEdit articheckpointconfig = this.getControl("articheckpointconfig");
        articheckpointconfig.addBeforeF7SelectListener(this);

        BasedataEdit artiCheck = this.getControl("articheck");
        artiCheck.addBeforeF7SelectListener(this);

        BasedataEdit priority = this.getControl("priority");// 优先级
        priority.addBeforeF7SelectListener(this);
        // Only priority also listens after selection and before quick-add: afterF7Select checks
        // for duplicate priority levels, and beforeQuickAddNew passes the shared center id.
        priority.addAfterF7SelectListener(this);
        priority.addBeforeQuickAddNewListener(this);

        BasedataEdit preTask = this.getControl("pretasks");
        preTask.addBeforeF7SelectListener(this);

        BasedataEdit bindform = this.getControl("bindform");
        bindform.addBeforeF7SelectListener(this);

        TextEdit operationConfig = this.getControl("srcoperation_desc");
        operationConfig.addButtonClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Assumes this form was opened from a parent view. Every parent lookup here and in the
        // other handlers goes through getParentView and its model without a null check.
        IFormView thisView = this.getView();
        IDataModel model = this.getModel();
        IDataModel parentModel = thisView.getParentView().getModel();
        IPageCache parentPageCache = thisView.getParentView().getService(IPageCache.class);
        // Records the operation value at bind time in the parent's page cache as oldTaskoprt,
        // while taskOprtChanged writes newTaskoprt into that same cache, so both values sit side
        // by side on the parent.
        parentPageCache.put("oldTaskoprt", (String) model.getValue("taskoprt"));
        // 来源单据
        DynamicObject bindbill = (DynamicObject) parentModel.getValue("bindbill");
        // 任务申请单任务主题父页面实体
        if (bindbill != null) {
            // Rebuilds the task subject display text from the stored subject id and the bill
            // number in the current language. The field must hold a Long. Without a bound bill the
            // stored text is left unchanged.
            model.setValue("tasksubject", TaskMultiLangHelper.getTaskSubjectRemarkByMulLang(
                    (Long) model.getValue("tasksubjectid"), bindbill.getString("number")));
        }
        // 获取任务类型控件的显示控制类型
        FormShowParameter parameter = thisView.getFormShowParameter();
        // The itemControl parameter sets whether tasktype and the manual-check panel can be
        // edited: true disables them, false enables them, and a missing or non-Boolean value
        // leaves them as the form defines.
        Object itemControl = parameter.getCustomParams().get("itemControl");
        if (itemControl instanceof Boolean) {
            Boolean control = (Boolean) itemControl;
            if (control) {
                this.viewControl(thisView);
            } else {
                this.viewNotControl(thisView);
            }
        }

        // Creation mode "0" counts as the shared-center mode. Any other value, null included,
        // hides nexttasks. The same flag decides which taskoriginal combo item setTaskOriCombo
        // drops.
        String createTaskModel = (String) parentModel.getValue("createtaskmodel");
        boolean sscCreateTaskModel = "0".equals(createTaskModel);
        if (!sscCreateTaskModel) {
            thisView.setVisible(Boolean.FALSE, "nexttasks");
        }
        setTaskOriCombo(sscCreateTaskModel);

        // 获取共享中心用于添加优先级
        DynamicObject childssc = (DynamicObject) this.getModel().getValue("childssc");
        // Cached so a quick-add of a priority can be scoped to this center. Without childssc the
        // key stays empty and beforeQuickAddNew passes null.
        if (childssc != null) {
            getPageCache().put(SSC_ID, childssc.getString("id"));
        }

    }

    /**
     * Every button first checks that the parent has a source bill and a bill name. entityName is
     * built by string concatenation, so a null name becomes the text "null", which is why that
     * literal is tested next to the empty check.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        Control c = (Control) evt.getSource();
        String key = c.getKey();

        IDataModel parentModel = this.getView().getParentView().getModel();// 父模型
        DynamicObject bindbill = (DynamicObject) parentModel.getValue("bindbill");// 获取来源单据
        String entityName = parentModel.getValue("name") + "";
        if (bindbill == null) {
            this.getView().getParentView().showTipNotification(
                    ResManager.loadKDString("请录入来源单据。", "TaskRuleChildEditPlugin_11", "ssc-task-formplugin"));
            // The tip was raised on the parent view during this child's request, so the parent's
            // pending actions are sent along with this response.
            this.getView().sendFormAction(this.getView().getParentView());
            return;
        }
        if (StringUtils.isEmpty(entityName) || "null".equals(entityName)) {
            this.getView().getParentView()
                    .showTipNotification(ResManager.loadKDString("业务单据名称未录入。", "TaskRuleChildEditPlugin_12", "ssc-task-formplugin"));
            this.getView().sendFormAction(this.getView().getParentView());
            return;
        }
        String entityNumber = bindbill.getString("number");
        // The four operation pickers share one list form. The control key becomes both the
        // operation argument and the callback action id, so closedCallBack can tell which pair of
        // fields to fill.
        if ("taskoprt".equals(key)
                || "executeoprt".equals(key)
                || "reverseoprt".equals(key)
                || "imagenumgenoprt".equals(key)) {
            this.getBilloperation(key, entityNumber);
        } else if ("tasksubject".equals(key)) {// 选择父页面提交的业务单据号
            // A bill number of a single space is treated as having no bound bill; an empty number
            // is not caught here.
            if (!" ".equals(entityNumber)) {
                this.getTaskSubject(entityNumber, entityName, model);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有绑定单据或业务单据没有录入名称。",
                        "TaskRuleChildEditPlugin_1", "ssc-task-formplugin"));
            }
        } else if ("priorityrule".equals(key)) {// 优先级规则
            if (!" ".equals(entityNumber)) {
                this.showConditionForm(entityNumber);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有绑定单据或业务单据没有录入名称。",
                        "TaskRuleChildEditPlugin_1", "ssc-task-formplugin"));
            }
        } else if ("billattriconfig".equals(key)) {// 业务单据属性配置
            DynamicObject bindForm = (DynamicObject) this.getModel().getValue("bindform");
            // A chosen business object (bindform) takes priority over the parent's source bill as
            // the entity whose attributes are configured.
            String temp = bindForm == null ? entityNumber : bindForm.getString("number");
            this.showBillAttrConfig(temp);

        } else if ("srcoperation_desc".equals(key)) {// 单据操作配置
            DynamicObject bindForm = (DynamicObject) this.getModel().getValue("bindform");
            String temp = bindForm == null ? entityNumber : bindForm.getString("number");
            // The row is cached because the config form returns in a later request. closedCallBack
            // reads this index back, so the chosen operation lands in the row that was current at
            // click time.
            int index = this.getModel().getEntryCurrentRowIndex("entryentitybillop");
            this.getPageCache().put("billConfigRowIndex", String.valueOf(index));
            this.showBillOperationConfig(temp);
        } else if ("checkcondition".equals(key)) {// 人工检查项条件
            if (StringUtils.isNotEmpty(entityNumber)) {
                int index = this.getModel().getEntryCurrentRowIndex("entryentityarticheck");
                // Passes the current manual-check row's stored condition JSON so the filter editor
                // opens prefilled. The result comes back under action id articheckrule.
                this.getBillFilter(entityNumber, this.getModel().getValue("checkconditionjson_tag", index), "taskarticheck", "articheckrule", ResManager.loadKDString("业务单据人工检查项条件", "TaskRuleChildEditPlugin_20", "ssc-task-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有绑定单据或业务单据没有录入名称。",
                        "TaskRuleChildEditPlugin_1", "ssc-task-formplugin"));
            }
        }
    }

    /**
     * 工具栏item点击事件
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        // Removes selected rows from the priority-level entry through the shared helper. Every
        // other toolbar item only gets the base behaviour.
        if ("advconbaritemap13".equals(key)) {
            String key_level = "entryentitylevel";
            OperationUtil.deleteEntry(key_level, model, this.getView());
        }
    }

    /**
     * 子页面关闭返回结果赋值
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A null result, such as a dialog closed without confirming, returns before any write, and
        // then updateCache is not called either.
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if (e.getActionId() != null) {
            IDataModel model = this.getModel();
            // Row indexes are read before any setValue, so values returned for the filter or
            // manual-check entry go to the rows that are current now.
            int currentRowfilter = this.getModel().getEntryCurrentRowIndex("entryentityfilter");
            this.getModel().getEntryCurrentRowIndex("entryentitylevel");
            int currentArtiChecklevel = this.getModel().getEntryCurrentRowIndex("entryentityarticheck");
            Map<String, String> ret = null;
            List<Map<String, Object>> retnumber = null;
            // 判断打开子页面的ID，初始化变量
            if ("propertyTree".equalsIgnoreCase(e.getActionId())
                    || "sourcefieldnametree".equalsIgnoreCase(e.getActionId()) || "articheckrule".equalsIgnoreCase(e.getActionId())
                    || "bar_save".equalsIgnoreCase(e.getActionId())) {
                ret = (Map<String, String>) returnData;
            } else if ("billattriconfig".equals(e.getActionId())) {// 业务单据属性配置
                ret = (Map<String, String>) returnData;
                model.setValue("billattriconfig", ret.get("showvalue"));
                model.setValue("billattriconfigjson_tag", ret.get("jsonvalue"));
            } else if ("billoperationconfig".equalsIgnoreCase(e.getActionId())) {// 单据操作配置
                Map<String, String> opData = (Map<String, String>) returnData;
                // Relies on click having cached the row index before opening the form; a missing
                // key makes parseInt throw. For example, opKey save and opName Save give the
                // description "save-Save".
                int rowIndex = Integer.parseInt(getPageCache().get("billConfigRowIndex"));
                this.getModel().setValue("srcoperation_key", opData.get("opKey"), rowIndex);
                this.getModel().setValue("srcoperation_desc", opData.get("opKey") + "-" + opData.get("opName"),
                        rowIndex);
            } else if ("priorityrule".equalsIgnoreCase(e.getActionId())) {
                this.receiveFilter((String) returnData);
            } else {
                // Any other action id is assumed to return a list of row maps, which is what the
                // operation list form sends back.
                retnumber = (List<Map<String, Object>>) returnData;
            }

            // An empty map or list writes nothing. When several rows come back, only the first
            // operation is used.
            if (ret != null && ret.size() > 0) {
                if ("propertyTree".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("fieldname", ret.get("alias"), currentRowfilter);
                    model.setValue("fieldnumber", ret.get("key"), currentRowfilter);
                } else if ("bar_save".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("tasksubject", ret.get("number"));
                    model.setValue("tasksubjectid", ret.get("id"));
                } else if ("articheckrule".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("checkcondition", ret.get("filter"), currentArtiChecklevel);
                    model.setValue("checkconditionjson_tag", ret.get("filterCondition"), currentArtiChecklevel);
                }
            } else if (retnumber != null && retnumber.size() > 0) {
                // Each operation keeps a name and a number field as a pair. Clearing the name
                // later clears the number through its change handler.
                if ("taskoprt".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("taskoprt", retnumber.get(0).get("operationname"));
                    model.setValue("taskoprtnumber", retnumber.get(0).get("operationnumber"));
                } else if ("executeoprt".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("executeoprt", retnumber.get(0).get("operationname"));
                    model.setValue("executeoprtnumber", retnumber.get(0).get("operationnumber"));
                } else if ("reverseoprt".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("reverseoprt", retnumber.get(0).get("operationname"));
                    model.setValue("reverseoprtnumber", retnumber.get(0).get("operationnumber"));
                } else if ("imagenumgenoprt".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("imagenumgenoprt", retnumber.get(0).get("operationname"));
                    model.setValue("imagenumgenoprtnumber", retnumber.get(0).get("operationnumber"));
                }
            }

        }
        // Stores the changed model in the cache so the values written above last into later
        // requests.
        this.getModel().updateCache();
    }

    /**
     * 规则设置
     * @param filterJson
     */
    private void receiveFilter(String filterJson) {
        // Writes into the current priority-level row. Setting priorityrulejson fires
        // priorityRuleJsonChanged, which locks isdefault for that row when JSON is present and
        // unlocks it when blank.
        int row = this.getModel().getEntryCurrentRowIndex("entryentitylevel");
        if (StringUtils.isBlank(filterJson)) {
            this.getModel().setValue("priorityrulejson", "", row);
            this.getModel().setValue("priorityrule", "", row);
        } else {
            // The display text is the condition's description, and when that is blank it falls
            // back to the translated expression. For example, a rule with no description shows its
            // expression text instead.
            CRCondition filterObj = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
            this.getModel().setValue("priorityrulejson", filterJson, row);
            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }
            this.getModel().setValue("priorityrule", dsp, row);
        }
    }

    /**
     * Opens the modal condition editor for the current level row, passing its JSON, the entity, a
     * property tree and the function library.
     */
    private void showConditionForm(String entityNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_condition");
        int row = this.getModel().getEntryCurrentRowIndex("entryentitylevel");
        String conditionJson = (String) this.getModel().getValue("priorityrulejson", row);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        String fieldNodes = this.getPageCache().get(CACHEKEY_FIELD_NODES);
        // The tree holds only physical fields and is built once, then served from the page cache
        // on later openings in this page.
        if (StringUtils.isEmpty(fieldNodes)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            PropTreeBuildOption propTreeBuildOption = new PropTreeBuildOption();
            propTreeBuildOption.setOnlyPhysicsField(true);
            TreeNode rootNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, propTreeBuildOption);
            fieldNodes = SerializationUtils.toJsonString(rootNode);
            getPageCache().put("fieldnodes", fieldNodes);
        }
        showParameter.getCustomParams().put("treenodes", fieldNodes);

        String funcsXML = this.getPageCache().get("functiontypes");
        // The function library XML is cached the same way, so SscFunctionTypes is serialized at
        // most once per page cache.
        if (StringUtils.isEmpty(funcsXML)) {
            FunctionTypes functionTypes = SscFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.getCustomParams().put("fieldKey", "task_taskbill_taskPriority");

        showParameter.setCloseCallBack(new CloseCallBack(this, "priorityrule"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the task subject bill modally. The close callback is named bar_save, and its returned
     * number and id fill tasksubject and tasksubjectid.
     */
    private void getTaskSubject(String entryNumber, String entryName, IDataModel model) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("task_tasksubject");
        if (!model.getValue("tasksubjectid").equals(" ")) {
            Long tasksubjectid = (Long) model.getValue("tasksubjectid");
            // An id of 0 means no subject yet, and taskSubjectChanged writes 0 when the text is
            // cleared. In that case the form opens as a new record instead of in edit mode.
            if (tasksubjectid != 0L) {
                showParameter.setPkId(tasksubjectid);
                showParameter.setStatus(OperationStatus.EDIT);
            }
        }
        showParameter.setCustomParam("entryName", entryName);
        showParameter.setCustomParam("entryNumber", entryNumber);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "bar_save");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开过滤条件设置页面
     * @param taskBill
     * @param ruleJson
     */
    private void getBillFilter(String taskBill, Object ruleJson, String fromWhere, String closeCallBackKey, String caption) {
        // Opens the bill filter editor without a modal. fromWhere and the callback key come from
        // the caller, so different conditions can share this form.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_taskbillfilter");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        if (StringUtils.isNotEmpty(caption)) {
            showParameter.setCaption(caption);
        }
        showParameter.setCustomParam("taskBill", taskBill);
        showParameter.setCustomParam("json", ruleJson);
        showParameter.setCustomParam("fromWhere", fromWhere);
        CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 申请或执行任务成功后单据操作
     * @param operation
     * @param entityKey
     */
    private void getBilloperation(String operation, String entityKey) {
        // Opens the bill operation list for the entity without a modal, after making sure the
        // entity exists and has operation metadata.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_operationlist");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        // The literal texts "null" and a single space are taken to mean no entity, matching how
        // click builds and tests these values.
        if (entityKey.equalsIgnoreCase("null") || entityKey.equalsIgnoreCase(" ")) {
            this.getView().showMessage(ResManager.loadKDString("此单据不存在实体，请手工录入。", "TaskRuleChildEditPlugin_3", "ssc-task-formplugin"));
        } else {
            List<Map<String, Object>> alist = EntityMetadataCache.getDataEntityOperate(entityKey);
            if (alist.size() != 0) {

                showParameter.setCustomParam("entityKey", entityKey);
                CloseCallBack closeCallBack = null;
                // An operation key not listed here leaves the callback null, and the list form
                // then opens without one.
                if (operation.equals("taskoprt")) {
                    closeCallBack = new CloseCallBack(this, "taskoprt");
                } else if (operation.equals("executeoprt")) {
                    closeCallBack = new CloseCallBack(this, "executeoprt");
                } else if (operation.equals("reverseoprt")) {
                    closeCallBack = new CloseCallBack(this, "reverseoprt");
                } else if (operation.equals("imagenumgenoprt")) {
                    closeCallBack = new CloseCallBack(this, "imagenumgenoprt");
                }
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showMessage(ResManager.loadKDString("单据元数据未保存。", "TaskRuleChildEditPlugin_4", "ssc-task-formplugin"));
            }
        }
    }

    /**
     * 单据操作配置
     * @param entityNumber
     */
    private void showBillOperationConfig(String entityNumber) {
        // Opens the modal operation config with rights granted. closedCallBack handles its result
        // under billoperationconfig, using the row index cached in click.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("task_billoperationconfig");
        showParam.setCustomParam("entityNumber", entityNumber);
        showParam.setHasRight(true);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCloseCallBack(new CloseCallBack(this, "billoperationconfig"));
        this.getView().showForm(showParam);
    }

    /**
     * Only the first entry of the change set is read, so rowIdx is the row of that change.
     * Handlers that call setValue again re-enter this method, unless they wrap the call in
     * beginInit and endInit.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIdx = changeData.getRowIndex();
        String propName = e.getProperty().getName();

        if ("tasktype".equals(propName)) {// 任务类型属性，根据变化更新
            this.taskTypeChanged(parentView, parentModel, newValue);
        } else if ("timeliness".equals(propName)) {// '时效'属性
            this.timelineChanged(parentView, newValue, oldValue, rowIdx);
        } else if ("warningtime".equals(propName)) {// '预警时间'
            this.warningTimeChanged(parentView, model, newValue, oldValue, rowIdx);
        } else if ("taskoprt".equals(propName)) {// '申请任务成功后单据操作'
            this.taskOprtChanged(newValue);
        } else if ("taskoprtnumber".equals(propName)) {// '申请任务成功后单据操作'操作标识
            this.taskOprtNumberChanged(newValue);
        } else if ("executeoprt".equals(propName)) {// '执行任务时单据操作'
            this.executeOprtChanged(newValue);
        } else if ("reverseoprt".equals(propName)) {// '反审核时单据操作'
            this.reverseOprtChanged(newValue);
        } else if ("billattriconfig".equals(propName)) {// '业务单据属性配置'
            this.billAttriConfigChanged(model, newValue);
        } else if ("taskoriginal".equals(propName)) {// '任务递交'
            this.taskOriChanged(model, newValue);
        } else if ("tasksubject".equals(propName)) {// '任务主题'
            this.taskSubjectChanged(newValue);
        } else if ("bindform".equals(propName)) {// 业务对象
            this.bindFormChanged(model, newValue);
        } else if ("priority".equals(propName)) {// '优先级'
            this.priorityChanged(newValue, rowIdx);
        } else if ("priorityrule".equalsIgnoreCase(propName)) { // 优先级规则修改
            this.priorityRuleChanged(newValue, rowIdx);
        } else if ("priorityrulejson".equalsIgnoreCase(propName)) {
            this.priorityRuleJsonChanged(newValue, rowIdx);
        } else if ("srcoperation_desc".equals(propName)) {
            this.srcOperationDescChanged(newValue, rowIdx);
        } else if ("checkcondition".equalsIgnoreCase(propName)) {
            // Clearing the manual-check condition text also drops its JSON in the same row, so a
            // stale condition is not kept behind an empty display.
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                this.getModel().setValue("checkconditionjson_tag", "", rowIdx);
            }
        }
    }

    /**
     * 新增数据事件
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new rule takes its shared center from the parent. Without one, the user gets a confirm
        // box and no defaults are written, so later F7 lookups are cancelled by beforeF7Select.
        super.afterCreateNewData(e);
        IDataModel parentModel = this.getView().getParentView().getModel();

        DynamicObject sscenter = (DynamicObject) parentModel.getValue("ssccenter");
        IDataModel model = this.getModel();
        // 判断任务主表创建方式
        this.setParentCreateTaskModel(parentModel, model);
        model.setValue("childssc", sscenter);
        if (sscenter == null) {
            this.getView().getParentView().showConfirm(
                    ResManager.loadKDString("该用户在当前共享中心下无新增权限，请切换共享中心。", "TaskRuleChildEditPlugin_17", "ssc-task-formplugin"),

                    MessageBoxOptions.OK);

            return;
        }

        // Stores the creating organization id in this page's cache under createOrg.
        this.getPageCache().put("createOrg", sscenter.getString("id"));
        // 新增时赋默认值
        model.batchCreateNewEntryRow("entryentitylevel", 2);
        // In each row, priority is set before timeliness because priorityChanged clears timeliness
        // whenever a priority is set. The result is row 0 with priority 1 and 4 hours, and row 1,
        // the default, with priority 2 and 48 hours.
        model.setValue("priority", 1, 0);
        model.setValue("timeliness", 4, 0);
        model.setValue("isdefault", Boolean.TRUE, 1);
        model.setValue("priority", 2, 1);
        model.setValue("timeliness", 48, 1);

        // Header defaults are a task count of 1000 and 4 task hours.
        model.setValue("taskcount", 1000);// 默认值1000
        model.setValue("taskhour", 4);
        // 业务单据操作配置
        int billOpRowCount = this.getModel().getEntryRowCount("entryentitybillop");
        // The operation rows are seeded only when the entry is empty. Both rows map source
        // operation save, one for each ssc_auditop value, "1" and "7".
        if (billOpRowCount == 0) {
            model.batchCreateNewEntryRow("entryentitybillop", 2);
            model.setValue("ssc_auditop", "1", 0);
            model.setValue("ssc_auditop", "7", 1);
            model.setValue("srcoperation_desc",
                    ResManager.loadKDString("save-保存", "TaskRuleChildEditPlugin_19", "ssc-task-formplugin"), 0);
            model.setValue("srcoperation_desc",
                    ResManager.loadKDString("save-保存", "TaskRuleChildEditPlugin_19", "ssc-task-formplugin"), 1);
            model.setValue("srcoperation_key", "save", 0);
            model.setValue("srcoperation_key", "save", 1);
        }
    }

    /**
     * 加载数据事件
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        // The parent's creation mode is copied here as well, so both new and loaded rules carry
        // it.
        super.afterLoadData(e);
        // 判断任务主表创建方式
        this.setParentCreateTaskModel(this.getView().getParentView().getModel(), this.getModel());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentitylevel");
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        // Does for loaded rows what priorityRuleJsonChanged does on edit: any level row that
        // already has rule JSON keeps isdefault locked.
        for (int i = 0; i < entryEntity.size(); i++) {
            String conditionJson = (String) this.getModel().getValue("priorityrulejson", i);
            if (StringUtils.isNotEmpty(conditionJson)) {
                this.getView().setEnable(Boolean.FALSE, i, "isdefault");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The save operation is recognised by the class name of its source. When taskoriginal is
        // "0", all three operation name and number pairs are cleared before saving, which also
        // fires their change handlers.
        String operate = args.getSource().getClass().getName();
        if ("kd.bos.entity.operate.Save".equalsIgnoreCase(operate)) {
            IDataModel model = this.getModel();
            String taskoriginal = model.getValue("taskoriginal") == null ? null
                    : model.getValue("taskoriginal").toString();
            if ("0".equalsIgnoreCase(taskoriginal)) {
                model.setValue("taskoprt", null);
                model.setValue("taskoprtnumber", null);
                model.setValue("executeoprt", null);
                model.setValue("executeoprtnumber", null);
                model.setValue("reverseoprt", null);
                model.setValue("reverseoprtnumber", null);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 前处理F7查询
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Lookup filters are added to the list parameter's QFilters, or, for the manual-check
        // fields, set as the whole list filter.
        BasedataEdit edit = (BasedataEdit) e.getSource();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        DynamicObject childssc = (DynamicObject) this.getModel().getValue("childssc");
        // Without a shared service center set by afterCreateNewData or the loaded data, no F7
        // here is opened.
        if (childssc == null) {
            this.getView().getParentView().showTipNotification(
                    ResManager.loadKDString("该用户在当前共享中心下无新增权限，请切换共享中心。", "TaskRuleChildEditPlugin_17", "ssc-task-formplugin"));
            this.getView().sendFormAction(this.getView().getParentView());
            e.setCancel(true);
            return;
        }
        Long sscId = childssc.getLong("id");
        if ("tasktype".equals(edit.getKey())) {
            // Task types must belong to this shared center and must not have qualityjudge "1". In
            // creation mode "1", rows whose tasklevel is a single space are also excluded.
            qFilters.add(new QFilter("orgfield", "=", sscId));
            qFilters.add(new QFilter("qualityjudge", "!=", "1"));

            // 父创建方式
            String createTaskModel = (String) this.getView().getParentView().getModel()
                    .getValue("createtaskmodel");
            if ("1".equals(createTaskModel)) {
                qFilters.add(new QFilter("tasklevel", "!=", " "));
            }
            // Unless the shared center type is HR, handling-task types are left out as well.
            String sscType = DutyManageDataHelper.getSSCType(sscId);
            if (!SSCTypeEnum.HR.getValue().equals(sscType)) {
                qFilters.add(new QFilter("qualityjudge", "!=", TaskPropertyEnum.HANDLE_TASK.getValue()));
            }

        } else if ("priority".equals(edit.getKey())) {
            // Stores the names of priorities already in the level rows, as list text such as "[A,
            // B]", for afterF7Select to compare against.
            List<String> containsPriority = getContainsPriorityList();
            this.getPageCache().put("taskrulechild_priority", containsPriority.toString());

        } else if ("datainsightschema".equals(edit.getKey())) {// 数据集
            Object billObj = this.getView().getParentView().getModel().getValue("bindbill");
            if (billObj == null) {
                this.getView().getParentView().showTipNotification(
                        ResManager.loadKDString("请录入来源单据。", "TaskRuleChildEditPlugin_11", "ssc-task-formplugin"));
                this.getView().sendFormAction(this.getView().getParentView());
                e.setCancel(true);
                return;
            } else {
                String billNumber = ((DynamicObject) billObj).getString("number");
                // Only data sets whose source entity is the parent's bound bill are listed.
                QFilter qFilter = new QFilter("sourceentitynumber.number", "in", Collections.singletonList(billNumber));
                qFilters.add(qFilter);
            }
        } else if ("articheckpointconfig".equals(edit.getKey())) {
            // 人工检查方案配置里创建组织过滤
            QFilter qFilter = new QFilter("createorg", "=", sscId);
            showParameter.getListFilterParameter().setFilter(qFilter);

        } else if ("articheck".equalsIgnoreCase(edit.getKey())) {
            // 人工检查项F7过滤
            QFilter qFilter = new QFilter("createorg", "=", sscId);
            // Manual-check items already in the entry are left out of the list by id, so the same
            // item cannot be picked twice. With an empty entry only the organization filter
            // applies.
            Set<Object> set = new HashSet<>(16);
            DynamicObjectCollection entryDyoCol = this.getModel().getEntryEntity("entryentityarticheck");
            if (null != entryDyoCol && !entryDyoCol.isEmpty()) {
                for (DynamicObject dyo : entryDyoCol) {
                    set.add(dyo.get("articheck_id"));
                }
            }
            if (!set.isEmpty()) {
                qFilter.and("id", "not in", set);
            }

            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("pretasks".equals(edit.getKey())) {
            // 递交前任务
            List<Long> taskTypeIds = getAllTaskTypeIdFormParentView();
            // The candidate previous tasks are the task types of the parent's rows, minus this
            // rule's own type.
            QFilter qFilter = new QFilter("id", "in", taskTypeIds);
            qFilters.add(qFilter);

        } else if ("bindform".equals(edit.getKey())) {
            // 业务对象过滤
            DynamicObject billObj = (DynamicObject) this.getView().getParentView().getModel()
                    .getValue("bindbill");
            if (billObj == null) {
                this.getView().getParentView().showTipNotification(
                        ResManager.loadKDString("请录入来源单据。", "TaskRuleChildEditPlugin_11", "ssc-task-formplugin"));
                this.getView().sendFormAction(this.getView().getParentView());
                e.setCancel(true);
                return;
            }

            DynamicObject externalERP = (DynamicObject) this.getView().getParentView().getModel()
                    .getValue("externalerp");
            if (externalERP == null) {
                this.getView().getParentView().showTipNotification(
                        ResManager.loadKDString("请录入所属系统。", "TaskRuleChildEditPlugin_18", "ssc-task-formplugin"));
                this.getView().sendFormAction(this.getView().getParentView());
                e.setCancel(true);
                return;
            }

            // Both the source bill and the owning system must be set before the business object
            // list is built. After the system filter, only bill and base form models are allowed.
            setEntityFilter(showParameter, billObj, externalERP);

            QFilter typeFilter = new QFilter("modeltype", "in",
                    Arrays.asList("BillFormModel", "BaseFormModel"));
            qFilters.add(typeFilter);

            showParameter.setCaption(ResManager.loadKDString("业务对象列表", "TaskRuleEditPlugin_4", "ssc-task-formplugin"));
        }

    }

    /**
     * 根据不同的ERP系统类型设置过滤
     * @param showParameter
     * @param billObj
     * @param externalERP 所属系统
     */
    private void setEntityFilter(ListShowParameter showParameter, DynamicObject billObj, DynamicObject externalERP) {
        // 是否支持ERP过滤
        QFilter filter = new QFilter("paramname", "=", "ruleBindFormFilterEntitySupportErp");
        // Reads a system parameter holding a comma-separated list of system numbers for which the
        // business object list is narrowed.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol", "paramvalue",
                filter.toArray());

        final String paramValue;
        // For example, a paramvalue of "A,B" with an owning system numbered "B" counts as
        // supported. A missing record or a null value means not supported, and the list is then
        // left unnarrowed.
        boolean supportErp = dy != null && (paramValue = dy.getString("paramvalue")) != null
                && Arrays.stream(paramValue.split(",")).anyMatch(p -> p.equals(externalERP.getString("number")));

        if (supportErp) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billObj.getString("number"));
            String tableName = entityType.getAlias();

            // Collects candidate ids: entities that use the bill's table alias, form designs with
            // the bill's number, then designs for all of those entities. When nothing is found, no
            // id filter is set.
            Set<String> entityMainIds = new HashSet<>(16);
            if (StringUtils.isNotEmpty(tableName)) {
                entityMainIds.addAll(SSCBosUtil.queryEntityByTable(tableName));
            }

            entityMainIds.addAll(SSCBosUtil.queryFormDesignByNumber(Collections.singletonList(billObj.getString("number"))));

            if (!entityMainIds.isEmpty()) {
                entityMainIds.addAll(SSCBosUtil.queryFormDesignByEntity(entityMainIds));
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", entityMainIds.toArray()));
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        // The text is filled only when the priority lookup opens, so an empty cache means no
        // priority F7 was shown in this page.
        String containsPriority = this.getPageCache().get("taskrulechild_priority");
        if (StringUtils.isEmpty(containsPriority)) {
            return;
        }
        IDataModel model = this.getModel();
        ListSelectedRowCollection listSelectedRows = e.getListSelectedRowCollection();
        for (ListSelectedRow row : listSelectedRows) {
            // Rows with a primary key of 0 are skipped. For the others, the current level row's
            // new priority name is searched for as a substring of the list text cached before the
            // selection.
            if ((Long) row.getPrimaryKeyValue() == 0L) {
                continue;
            }
            DynamicObject priorityObj = (DynamicObject) model.getValue("priority",
                    model.getEntryCurrentRowIndex("entryentitylevel"));
            if (containsPriority.contains(priorityObj.getString("name"))) {
                IFormView parentView = this.getView().getParentView();
                parentView.showTipNotification(ResManager.loadKDString("相同级别的优先级记录被重复添加，请删除。", "TaskRuleChildEditPlugin_10",
                        "ssc-task-formplugin"));
                this.getView().sendFormAction(parentView);
            }
        }

    }

    /**
     * Returns the distinct priority names across the level rows, in row order, skipping rows with
     * no priority.
     */
    private List<String> getContainsPriorityList() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("entryentitylevel");
        List<String> priorityList = new ArrayList<>(2);
        for (DynamicObject entry : entrys) {
            DynamicObject priorityObject = entry.getDynamicObject("priority");
            if (priorityObject != null) {
                String priority = priorityObject.getString("name");
                if (!priorityList.contains(priority)) {
                    priorityList.add(priority);
                }
            }
        }
        return priorityList;
    }

    private void showBillAttrConfig(String entityNumber) {
        // An empty entity number is logged and no form opens. The current attribute JSON is passed
        // so the config form opens prefilled.
        if (StringUtils.isEmpty(entityNumber)) {
            log.error("异常：showBillAttrConfig()接收的entityNumber为" + entityNumber);
            return;
        }
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("task_billattributeconfig");
        showParam.setCustomParam("entityNumber", entityNumber);
        showParam.setCustomParam("jsonvalue", this.getModel().getValue("billattriconfigjson_tag"));
        showParam.setHasRight(true);
        showParam.setShowTitle(true);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCloseCallBack(new CloseCallBack(this, "billattriconfig"));
        this.getView().showForm(showParam);

    }

    /**
     * 获取父页面的任务类型Id
     * @return
     */
    private List<Long> getAllTaskTypeIdFormParentView() {
        // Gathers the distinct task type ids from the parent's rule rows, then removes the current
        // one. Because the argument is a Long, remove takes the object overload and removes the
        // value, not an index.
        List<Long> taskTypeIdList = new ArrayList<>(2);
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObjectCollection entrys = parentModel.getEntryEntity("entryentity");
        for (DynamicObject taskConfig : entrys) {
            Object taskTypeIdTmp = taskConfig.get("tasktype");
            if (taskTypeIdTmp instanceof DynamicObject) {
                Long taskTypeId = ((DynamicObject) taskTypeIdTmp).getLong("id");
                if (!taskTypeIdList.contains(taskTypeId)) {
                    taskTypeIdList.add(taskTypeId);
                }
            }
        }
        Object curTaskTypeTmp = this.getModel().getValue("tasktype");
        if (curTaskTypeTmp instanceof DynamicObject) {
            Long curTaskTypeId = ((DynamicObject) curTaskTypeTmp).getLong("id");
            taskTypeIdList.remove(curTaskTypeId);
        }
        return taskTypeIdList;
    }

    /**
     * 任务类型属性，根据变化更新
     * @param parentView 父视图层对象
     * @param parentModel 父数据层对象
     * @param newValue 新的任务类型
     */
    private void taskTypeChanged(IFormView parentView, IDataModel parentModel, Object newValue) {
        // The parentEntryIndex parameter names the parent row this child edits. It is parsed
        // before the null check, so it must be present even when the type is cleared. A non-null
        // type is copied into that parent row and the parent entry is refreshed.
        DynamicObject propValue = (DynamicObject) newValue;

        int parentEntryIndex = Integer
                .parseInt(this.getView().getFormShowParameter().getCustomParam("parentEntryIndex").toString());
        if (propValue == null) {
            return;
        }
        parentModel.setValue("tasktype", propValue, parentEntryIndex);
        this.getView().sendFormAction(parentView);
        parentView.updateView("entryentity");
    }

    /**
     * 时效信息的合理性校验
     * @param parentView 任务页面任务规则设置
     * @param newValue 新时效
     * @param oldValue 旧时效
     */
    private void timelineChanged(IFormView parentView, Object newValue, Object oldValue, int rowIdx) {
        // A row with no priority has its timeliness forced to 0. Null or non-positive values skip
        // the other checks. A rejected value is reverted to the old one on the same row.
        IDataModel model = this.getModel();
        int countLevel = model.getEntryRowCount("entryentitylevel");
        DynamicObject priorityCurrent = (DynamicObject) model.getValue("priority", rowIdx);
        if (priorityCurrent == null) {
            model.setValue("timeliness", 0, rowIdx);
            if (neverShowSetPriorityTipsFlag) {
                neverShowSetPriorityTipsFlag = false;
                parentView.showTipNotification(
                        ResManager.loadKDString("请先配置优先级。", "TaskRuleChildEditPlugin_16", "ssc-task-formplugin"));
                this.getView().sendFormAction(parentView);
            }
            return;
        }
        // The priority record's priority field holds its ranking value and must be an int, which
        // the cast requires.
        int priorityCurrentValue = (int) priorityCurrent.get("priority");
        if (newValue != null && ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) > 0) {// 不能录入负数
            BigDecimal timelinessCurrent = (BigDecimal) newValue;
            if (timelinessCurrent.intValue() < 0) {
                parentView.showTipNotification(
                        ResManager.loadKDString("时效不能为负数。", "TaskRuleChildEditPlugin_13", "ssc-task-formplugin"));
                this.getView().sendFormAction(parentView);
                model.setValue("timeliness", oldValue, rowIdx);
                return;
            } else {
                // 时效（小时）不能小于预警时间（小时）
                BigDecimal warntime = (BigDecimal) model.getValue("warningtime", rowIdx);

                if (timelinessCurrent.compareTo(warntime) < 0) {
                    parentView.showTipNotification(
                            ResManager.loadKDString("时效（小时）不能小于预警时间（小时）。", "TaskRuleChildEditPlugin_15", "ssc-task-formplugin"));
                    this.getView().sendFormAction(parentView);
                    model.setValue("timeliness", oldValue, rowIdx);
                    return;
                }

                // Compares against the other rows. For example, with row 0 at ranking 1 and 4
                // hours, entering 3 hours on a ranking 2 row is rejected as too short for a lower
                // priority. Hitting any row with no priority ends the checks.
                for (int i = 0; i < countLevel; i++) {
                    if (rowIdx != i) {
                        DynamicObject priority = (DynamicObject) model.getValue("priority", i);
                        if (null == priority) {
                            return;
                        }
                        BigDecimal timeliness = (BigDecimal) model.getValue("timeliness", i);
                        int priorityValue = (int) priority.get("priority");
                        if (priorityCurrentValue > priorityValue) {

                            if (timelinessCurrent.intValue() < timeliness.intValue()) {
                                parentView.showTipNotification(
                                        ResManager.loadKDString("此优先级比较低，录入的时效太短不合理。",
                                                "TaskRuleChildEditPlugin_6", "ssc-task-formplugin"));
                                this.getView().sendFormAction(parentView);
                                model.setValue("timeliness", oldValue, rowIdx);

                                return;
                            }
                        } else if (priorityCurrentValue < priorityValue) {
                            // A row with a higher ranking value and positive timeliness caps this
                            // row. For example, 50 hours against 48 hours on a ranking 2 row is
                            // rejected as too long for a higher priority.
                            if (timeliness.compareTo(BigDecimal.ZERO) > 0) {
                                if (timelinessCurrent.intValue() > timeliness.intValue()) {
                                    parentView.showTipNotification(
                                            ResManager.loadKDString("此优先级比较高，录入的时效太长不合理。",
                                                    "TaskRuleChildEditPlugin_7", "ssc-task-formplugin"));
                                    this.getView().sendFormAction(parentView);
                                    model.setValue("timeliness", oldValue, rowIdx);
                                    return;
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 预警时间合理性校验
     * @param parentView 父视图
     * @param model 当前模型
     * @param newValue 新预警时间
     * @param oldValue 旧预警时间
     * @param rowIdx 当前行
     */
    private void warningTimeChanged(IFormView parentView, IDataModel model, Object newValue, Object oldValue,
                                    int rowIdx) {
        // A warning time above the row's timeliness is reverted. For example, 5 hours against a
        // timeliness of 4 is undone. The revert runs in init mode so it does not fire this handler
        // again.
        if (newValue != null) {
            BigDecimal warnTime = (BigDecimal) newValue;
            BigDecimal timeliness = (BigDecimal) model.getValue("timeliness", rowIdx);
            if (warnTime.compareTo(timeliness) > 0) {
                model.beginInit();
                model.setValue("warningtime", oldValue);
                model.endInit();
                parentView.showTipNotification(
                        ResManager.loadKDString("预警时间（小时）不能大于时效（小时）。", "TaskRuleChildEditPlugin_14", "ssc-task-formplugin"));
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Caches the new operation name in the parent's page cache, next to the oldTaskoprt stored at
     * bind time. When the name is cleared, the number is cleared as well, which makes
     * taskOprtNumberChanged cache its own placeholder.
     */
    private void taskOprtChanged(Object newValue) {
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String taskoprt = (String) newValue;
        // A blank operation is cached as "1"; like the number handler, this handler writes to the
        // parent's page cache.
        if (StringUtils.isBlank(taskoprt)) {
            taskoprt = "1";
        }
        pageCache.put("newTaskoprt", taskoprt);
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("taskoprtnumber", "");
        }
    }

    /**
     * Mirrors taskOprtChanged for the operation number: a blank number is cached as "1" under
     * newTaskoprtnumber.
     */
    private void taskOprtNumberChanged(Object newValue) {
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String taskoprtNumber = (String) newValue;
        if (StringUtils.isBlank(taskoprtNumber)) {
            taskoprtNumber = "1";
        }
        pageCache.put("newTaskoprtnumber", taskoprtNumber);
    }

    /**
     * Keeps the execute operation pair consistent: an empty name clears its number.
     */
    private void executeOprtChanged(Object newValue) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("executeoprtnumber", "");
        }

    }

    /**
     * Does the same for the reverse-audit operation pair.
     */
    private void reverseOprtChanged(Object newValue) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("reverseoprtnumber", "");
        }

    }

    /**
     * When the attribute text is cleared, both JSON fields are cleared in init mode, so no further
     * change events fire.
     */
    private void billAttriConfigChanged(IDataModel model, Object newValue) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            model.beginInit();
            model.setValue("billattriconfigjson", null);
            model.setValue("billattriconfigjson_tag", null);
            model.endInit();
        }
    }

    /**
     * 任务递交
     */
    private void taskOriChanged(IDataModel model, Object newValue) {
        // Any change of submission mode drops the previous tasks, because the valid choices depend
        // on it. Mode "3" also forces issame to false, and the view is refreshed because init mode
        // skips the UI update.
        model.setValue("pretasks", null);
        if ("3".equals(newValue)) {
            model.beginInit();
            model.setValue("issame", false);
            model.endInit();
            this.getView().updateView("issame");
        }
    }

    /**
     * Resetting the id to 0 makes getTaskSubject open a new subject the next time, instead of
     * editing the old one.
     */
    private void taskSubjectChanged(Object newValue) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("tasksubjectid", 0);
        }
    }

    /**
     * A new business object makes the attribute and operation settings invalid. The attribute
     * fields are cleared in init mode, all operation rows are deleted, and the attribute text is
     * redisplayed.
     */
    private void bindFormChanged(IDataModel model, Object newValue) {
        model.beginInit();
        model.setValue("billattriconfig", null);
        model.setValue("billattriconfigjson", null);
        model.setValue("billattriconfigjson_tag", null);
        model.setValue("billoperationconfig", null);
        model.endInit();

        this.getModel().deleteEntryData("entryentitybillop");
        this.getView().updateView("billattriconfig");
    }

    /**
     * Choosing a priority clears that row's timeliness, so timeliness has to be entered again and
     * checked against the new ranking. Clearing the priority leaves timeliness unchanged.
     */
    private void priorityChanged(Object newValue, int rowIdx) {
        DynamicObject tasklevel = (DynamicObject) newValue;
        if (tasklevel == null) {
            return;
        }
        this.getModel().setValue("timeliness", null, rowIdx);
    }

    /**
     * Clearing the rule text also clears its JSON, which then unlocks isdefault through
     * priorityRuleJsonChanged.
     */
    private void priorityRuleChanged(Object newValue, int rowIdx) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("priorityrulejson", "", rowIdx);
        }
    }

    /**
     * A row with a rule condition cannot be the default row: isdefault is set to "0" and locked.
     * An empty rule unlocks it.
     */
    private void priorityRuleJsonChanged(Object newValue, int rowIdx) {
        if (newValue != null && !StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("isdefault", "0", rowIdx);
            this.getView().setEnable(Boolean.FALSE, rowIdx, "isdefault");
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIdx, "isdefault");
        }
    }

    /**
     * An empty operation description clears that row's operation key, so the two never disagree.
     */
    private void srcOperationDescChanged(Object newValue, int rowIdx) {
        String newSrcOp = (String) newValue;
        if (StringUtils.isBlank(newSrcOp)) {
            this.getModel().setValue("srcoperation_key", null, rowIdx);
        }
    }

    /**
     * 查看修改括号内容不可以编辑
     * @param view 当前视图
     */
    private void viewControl(IFormView view) {
        // Locks the task type and manual-check panel for viewing or editing when itemControl is
        // true.
        this.itemControl(Boolean.FALSE, view);
    }

    /**
     * 查看修改括号外面的内容不可以编辑
     * @param view 当前视图
     */
    private void viewNotControl(IFormView view) {
        // Unlocks those same controls when itemControl is false.
        this.itemControl(Boolean.TRUE, view);
    }

    /**
     * 是否可以编辑
     * @param enable 是否可以编辑
     * @param view 当前视图
     */
    private void itemControl(Boolean enable, IFormView view) {
        // Both controls are always set together, so they are always either both editable or both
        // locked.
        view.setEnable(enable, "tasktype");// 任务类型
        view.setEnable(enable, "fieldsetpanelap1");// 人工检查项
    }

    /**
     * 打开优先级基础资料子页面前的操作
     */
    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent e) {
        // Only the priority field's quick-add form gets the cached shared center id, passed under
        // the same sscId key.
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        String fieldKey = basedataEdit.getFieldKey();
        if ("priority".equals(fieldKey)) {
            e.getShowParameter().setCustomParam(SSC_ID, getPageCache().get(SSC_ID));
        }

    }

    /**
     * 设置任务递交下拉（根据父页面的创建任务模式）
     * @param sscCreateTaskModel 是否SSC创建模式
     */
    private void setTaskOriCombo(boolean sscCreateTaskModel) {
        // Rebuilds the submission combo from the property's own items, dropping one value. For
        // example, with items 1, 2 and 3, shared-center mode keeps 1 and 2, and any other mode
        // keeps 1 and 3. Captions and visibility are copied unchanged.
        ComboEdit taskoriComboEdit = (ComboEdit) this.getView().getControl("taskoriginal");
        ComboProp taskOriComboProp = (ComboProp) this.getModel().getProperty("taskoriginal");
        List<ValueMapItem> vmItems = taskOriComboProp.getComboItems();
        List<ComboItem> cbItems = new ArrayList<>(vmItems.size());
        for (ValueMapItem vmItem : vmItems) {
            if (sscCreateTaskModel ? "3".equals(vmItem.getValue())
                    : "2".equals(vmItem.getValue())) {
                continue;
            }
            ComboItem cbItem = new ComboItem();
            cbItem.setValue(vmItem.getValue());
            cbItem.setCaption(vmItem.getName());
            cbItem.setItemVisible(vmItem.isItemVisible());
            cbItems.add(cbItem);
        }
        taskoriComboEdit.setComboItems(cbItems);
    }

    /**
     * Copies the parent's creation mode into this model's parentcreatetaskmodel field; a null
     * parent value is copied as null.
     */
    private void setParentCreateTaskModel(IDataModel parentModel, IDataModel dataModel) {
        String createTaskModel = (String) parentModel.getValue("createtaskmodel");
        dataModel.setValue("parentcreatetaskmodel", createTaskModel);
    }

}
