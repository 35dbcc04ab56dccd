/*
 * Edits a calculation factor whose data source is either "1", meaning an aggregation over a chosen
 * entity, or anything else, meaning a Java plugin field. For data source "1" the user picks an
 * entity, a filter condition, an aggregation mode and field, and a dimension field for each of
 * four fixed mapping rows. The four rows are rebuilt from the serialized "fieldmapping" JSON
 * whenever data is created, copied or loaded, and are serialized back into that field just before
 * a save. The pickers open modal forms whose results come back through closedCallBack, routed by
 * action id. In edit status, a factor that is preset or is referenced by an indicator rule
 * expression has its definition fields locked.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.achieve.CalFactorFieldConfigEnum;
import kd.ssc.enums.achieve.TargetRule;

/**
 * 计算因子编辑页
 *
 */
public class CalFactorEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Click listeners serve the three pick-style fields; the F7 listener lets beforeF7Select
     * narrow the entity object list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("dimensions", "conditiontext", "aggobject");
        BasedataEdit basedataEdit = getControl("entityObject");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new factor has no stored field numbers yet, so only the four mapping rows are built
        // and no display names are refreshed.
        initFieldMapping();
    }

    @Override
    public void afterCopyData(EventObject e) {
        // The rows must exist before initLocalStringData, which looks up names in the current
        // entity's metadata so labels follow the current locale.
        initFieldMapping();
        initLocalStringData();
    }

    @Override
    public void afterLoadData(EventObject e) {
        initFieldMapping();
        initLocalStringData();
    }


    /***
     * 编辑页面初始化状态
     */
    @Override
    public void afterBindData(EventObject e) {
        // Visibility and required flags follow datasource first, so the enable rules below act on
        // the right set of fields.
        setCalModeStyle();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == status) {
            // 编码、名称(除去新增状态)不可编辑
            this.getView().setEnable(Boolean.FALSE, "number", "name");
            // The reference query runs only in EDIT status; new factors cannot be referenced yet.
            boolean hasReferenced = calFactorHasReferenced();
            // Being preset or referenced locks the whole definition, including the dimension
            // picker on each of the four rows.
            Boolean ispreset = (Boolean) this.getModel().getValue("ispreset");
            if (ispreset || hasReferenced) {
                this.getView().setEnable(Boolean.FALSE,
                        "description", "datasource", "javaplugin", "entityobject", "conditiontext", "aggmode", "aggobject");
                int entryCount = this.getModel().getEntryRowCount("fieldmappingentry");
                for (int i = 0; i < entryCount; i++) {
                    this.getView().setEnable(Boolean.FALSE, i, "dimensions");
                }
            }
            // A referenced factor gets description back even if it is also preset; a preset factor
            // that is not referenced keeps description locked.
            if (hasReferenced) {
                this.getView().setEnable(Boolean.TRUE, "description");
            }
        } else if (OperationStatus.ADDNEW == status) {
            // Needed because a form may have been disabled earlier; new records start with every
            // definition field editable.
            this.getView().setEnable(Boolean.TRUE,
                    "number", "name", "description", "datasource", "javaplugin", "entityobject", "conditiontext", "aggmode", "aggobject");
        }


    }

    /****
     * 属性变更
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Switching the data source swaps which fields are visible and required and clears the
        // other mode's value.
        if ("datasource".equals(key)) {
            // 设置切换计算方式
            setCalModeStyle();
        } else if ("entityobject".equals(key)) {
            // 选择实体对象，清空设置
            clearValues("conditiontext", "aggmode", "aggobject", "aggfieldnumber", "conditiontext", "fieldmapping");
            // 清空维度设置
            int entryCount = this.getModel().getEntryRowCount("fieldmappingentry");
            // The chosen dimension fields belong to the old entity, so each row's name and number
            // are cleared.
            for (int i = 0; i < entryCount; i++) {
                this.getModel().setValue("dimensions", null, i);
                this.getModel().setValue("dimensionnumber", null, i);
            }
        } else if ("aggmode".equals(key)) {
            // The aggregation field was picked for the previous mode, because the mode is passed
            // to the property tree, so it is cleared.
            clearValues("aggobject", "aggfieldnumber");
        } else if ("conditiontext".equals(key)) {
            // A changed condition text no longer matches the stored JSON; closedCallBack relies on
            // this by setting the text before the JSON.
            clearValues("conditionjson");
        } else if ("dimensions".equals(key)) {
            // Only the first changed row is handled; a dimension edit changes one row at a time.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String dimensions = (String) this.getModel().getValue("dimensions", rowIndex);
            // Clearing the displayed name also drops the hidden number, so the JSON written at
            // save carries no stale field number.
            if (StringUtils.isEmpty(dimensions)) {
                this.getModel().setValue("dimensionnumber", null, rowIndex);
            }
        }
    }

    /****
     *  按钮事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        DynamicObject entityObject = (DynamicObject) this.getModel().getValue("entityobject");
        // All three pickers depend on the entity, so without one the user only gets a tip.
        if (entityObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择实体对象。", "CalFactorEditPlugin_0", "ssc-task-formplugin"));
            return;
        }
        if ("dimensions".equals(key) || "aggobject".equals(key)) {
            Map<String, Object> param = new HashMap<>(4);
            param.put("entityNumber", entityObject.getString("number"));
            param.put("entityName", entityObject.getString("name"));
            String actionId = null;
            // The current row index becomes the action id, for example row 2 gives "2", which
            // closedCallBack parses back to row 2.
            if ("dimensions".equals(key)) {
                int selectedrow = this.getModel().getEntryCurrentRowIndex("fieldmappingentry");
                param.put("fieldConfiguration", String.valueOf(selectedrow));
                actionId = String.valueOf(selectedrow);
            } else {
                // The aggregation mode is both a tree parameter and the action id; closedCallBack
                // tells it apart from a row index only because Integer.parseInt fails on it, so
                // mode values are expected to be non-numeric.
                String aggMode = (String) this.getModel().getValue("aggmode");
                if (StringUtils.isEmpty(aggMode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择聚合方式。", "CalFactorEditPlugin_1", "ssc-task-formplugin"));
                    return;
                }
                param.put("fieldConfiguration", aggMode);
                actionId = aggMode;
            }
            // 显示单据属性树
            this.showEntityPropSelectForm(param, actionId);
        } else if ("conditiontext".equals(key)) {
            // The condition editor is prefilled with the entity number and the current condition
            // JSON, and it returns under action id "condition".
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ssc_achievecondition");
            formShowParameter.setCustomParam("entityNumber", entityObject.getString("number"));
            formShowParameter.setCustomParam("conditionJson", this.getModel().getValue("conditionjson"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "condition");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }

    /***
     * 弹窗回调方法
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Closing a popup without a result leaves every field unchanged.
        if (returnData == null) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) returnData;
        if (actionId.equals("condition")) {
            String conditionText = (String) map.get("desc");
            String conditionJson = (String) map.get("conditionJson");
            // The text is set first, since that change clears conditionjson in propertyChanged;
            // setting the JSON afterwards keeps it.
            this.getModel().setValue("conditiontext", conditionText);
            this.getModel().setValue("conditionjson", conditionJson);
        } else {
            boolean isEntry = true;
            int entryRow = 0;
            try {
                // A numeric action id means a dimension row; any parse failure routes the result
                // to the aggregation object instead.
                entryRow = Integer.parseInt(actionId);
            } catch (Exception ex) {
                isEntry = false;
            }
            String number = (String) map.get("number");
            String name = (String) map.get("name");
            // 设置维度字段或聚合对象
            if (isEntry) {
                // The visible name and the hidden field number are stored together; the number is
                // what gets persisted and used to rebuild names.
                this.getModel().setValue("dimensions", name, entryRow);
                this.getModel().setValue("dimensionnumber", number, entryRow);
            } else {
                this.getModel().setValue("aggobject", name);
                this.getModel().setValue("aggfieldnumber", number);
            }
        }
    }

    /***
     * 操作前事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object operate = args.getSource();
        if (operate instanceof Save) {
            // Only entity-based factors persist a mapping; other sources keep whatever
            // fieldmapping holds.
            if ("1".equals((String) this.getModel().getValue("datasource"))) {
                Map<String, Map<String, String>> param = new HashMap<>(4);
                // Exactly four entries keyed "0" to "3" are written, matching the rows
                // initFieldMapping creates, for example
                // {"0":{"fieldName":"…","fieldNumber":"…"},…}; empty rows store nulls.
                for (int i = 0; i <= 3; i++) {
                    Map<String, String> map = new HashMap<>(2);
                    map.put("fieldName", (String) this.getModel().getValue("dimensions", i));
                    map.put("fieldNumber", (String) this.getModel().getValue("dimensionnumber", i));
                    param.put(String.valueOf(i), map);
                }
                // Written into the model before the save runs, so the serialized mapping is saved
                // with the record.
                this.getModel().setValue("fieldmapping", SerializationUtils.toJsonString(param));
            }
        }
    }

    /***
     * 操作后事件
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operationKey = e.getOperateKey();
        // After a successful save the rows are rebuilt from the saved JSON, and the changed flag
        // is reset so that rebuild does not show as unsaved edits.
        if ("save".equals(operationKey) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            if ("1".equals((String) this.getModel().getValue("datasource"))) {
                initFieldMapping();
                this.getModel().setDataChanged(false);
            }
        }
    }

    /***
     * 显示属性树
     * @param formParams
     * @param actionId
     */
    private void showEntityPropSelectForm(Map<String, Object> formParams, String actionId) {
        // The caller's action id is passed back in the close callback, so closedCallBack can tell
        // a dimension row result from an aggregation result.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("som_achieveproptree");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(formParams);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(formShowParameter);
    }

    /***
     * 初始化国际化字段名称
     */
    private void initLocalStringData() {
        // Display texts are recomputed from stored keys: the aggregation field name from its
        // number, and the condition text from the condition JSON.
        IDataModel model = this.getModel();
        // 初始化聚合字段名称
        String aggFieldNumber = (String) model.getValue("aggfieldnumber");
        if (StringUtils.isNotEmpty(aggFieldNumber)) {
            model.setValue("aggobject", getEntityProLocalString(aggFieldNumber));
        }
        // 初始化过滤条件
        String conditionJson = (String) model.getValue("conditionjson");
        if (StringUtils.isNotEmpty(conditionJson)) {
            DynamicObject entityObject = (DynamicObject) this.getModel().getValue("entityobject");
            // Without an entity the filter cannot be resolved, so the condition text is left
            // unchanged.
            if (entityObject == null) {
                return;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityObject.getString("number"));
            // FilterBuilder turns the stored FilterCondition into readable filter text against the
            // entity's metadata.
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition, false);
            filterBuilder.buildFilter(false);
            String conditionText = filterBuilder.getFilterObject().getFilter();
            model.setValue("conditiontext", conditionText);
        }
    }

    /***
     * 初始化字段映射
     */
    private void initFieldMapping() {
        // All rows are deleted and exactly four recreated, so the row order always matches the
        // fixed indicator parameters set next.
        this.getModel().deleteEntryData("fieldmappingentry");
        this.getModel().batchCreateNewEntryRow("fieldmappingentry", 4);
        // 初始化 字段名称
        this.getModel().setValue("indicatorparam", CalFactorFieldConfigEnum.ACHIEVE_ACCESS_TIME.getFieldKey(), 0);
        this.getModel().setValue("indicatorparam", CalFactorFieldConfigEnum.ACHIEVE_USER.getFieldKey(), 1);
        this.getModel().setValue("indicatorparam", CalFactorFieldConfigEnum.ACHIEVE_SSC.getFieldKey(), 2);
        this.getModel().setValue("indicatorparam", CalFactorFieldConfigEnum.ACHIEVE_WORK_GROUP.getFieldKey(), 3);
        // 初始化数据
        String fieldMapping = (String) this.getModel().getValue("fieldmapping");
        // Saved dimensions are restored only for data source "1"; the JSON key is the row index
        // and the name is looked up again in the entity metadata.
        if (StringUtils.isNotEmpty(fieldMapping) && "1".equals((String) this.getModel().getValue("datasource"))) {
            Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(fieldMapping, Map.class);
            for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
                int index = Integer.parseInt(entry.getKey());
                String dimensionNumber = entry.getValue().get("fieldNumber");
                this.getModel().setValue("dimensions", getEntityProLocalString(dimensionNumber), index);
                this.getModel().setValue("dimensionnumber", dimensionNumber, index);
            }
        }
    }

    /****
     * 设置计算方式
     */
    private void setCalModeStyle() {
        // In entity mode the plugin field is hidden, made optional and cleared; otherwise the
        // entity fields are hidden and optional and the entity object is cleared. This also runs
        // on every bind.
        String datasource = (String) this.getModel().getValue("datasource");
        if ("1".equals(datasource)) {
            this.getView().setVisible(Boolean.FALSE, "javaplugin");
            this.getView().setVisible(Boolean.TRUE,
                    "entityobject", "conditiontext", "aggmode", "aggobject", "flexpanelap1");
            setMustInput(Boolean.FALSE, "javaplugin");
            setMustInput(Boolean.TRUE, "entityobject", "aggmode", "aggobject");
            clearValues("javaplugin");
        } else {
            this.getView().setVisible(Boolean.TRUE, "javaplugin");
            this.getView().setVisible(Boolean.FALSE,
                    "entityobject", "conditiontext", "aggmode", "aggobject", "flexpanelap1");
            setMustInput(Boolean.TRUE, "javaplugin");
            setMustInput(Boolean.FALSE, "entityobject", "aggmode", "aggobject");
            clearValues("entityobject");
        }
    }

    /****
     * 设置是必录项
     * @param mustInput
     * @param fields
     */
    private void setMustInput(boolean mustInput, String... fields) {
        // Each key must name a FieldEdit control, because of the cast.
        for (String field : fields) {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(field);
            fieldEdit.setMustInput(mustInput);
        }
    }

    /****
     * 清空设置
     * @param keys
     */
    private void clearValues(String... keys) {
        // Values are set to null on the header, not on entry rows.
        for (String key : keys) {
            this.getModel().setValue(key, null);
        }
    }

    /****
     * 判断计算因子是否被引用
     * @return
     */
    private boolean calFactorHasReferenced() {
        // Every target with targettype "0" is loaded and its rule expression parsed; the factor
        // counts as referenced when its number appears among the expression's variables, and the
        // scan stops at the first match.
        String currNumber = (String) this.getModel().getValue("number");
        QFilter calIndicator = new QFilter("targettype", "=", "0");
        DynamicObjectCollection sscAchieveTargets = QueryServiceHelper.query("ssc_achievetarget",
                "id,number,name,ruleexpjson_tag",
                new QFilter[]{calIndicator});
        for (DynamicObject sscAchieveTarget : sscAchieveTargets) {
            String ruleexpjson = sscAchieveTarget.getString("ruleexpjson_tag");
            TargetRule targetRule = SerializationUtils.fromJsonString(ruleexpjson, TargetRule.class);
            BOSExpression bosExpression = new BOSExpression(targetRule.getExpression());
            Set<String> vars = bosExpression.getVars();
            if (vars.contains(currNumber)) return true;
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        if ("entityobject".equals(key)) {
            // Only these four form model types can be picked as the entity object.
            QFilter qFilter = new QFilter("modeltype", "in", Arrays.asList("MobileFormModel", "BillFormModel", "LogBillFormModel", "BaseFormModel"));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }

    /**
     * 获取指定实体字段的国际化名称
     *
     * @param propNumber   字段编码
     */
    private String getEntityProLocalString(String propNumber) {
        // Returns null when there is no entity or the property does not exist; otherwise the
        // localized display name, falling back to the property name when no display name is set.
        DynamicObject entityObject = (DynamicObject) this.getModel().getValue("entityobject");
        if (entityObject == null) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityObject.getString("number"));
        DynamicProperty property = entityType.getProperty(propNumber);
        if (property == null) {
            return null;
        }
        return property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue();
    }
}
