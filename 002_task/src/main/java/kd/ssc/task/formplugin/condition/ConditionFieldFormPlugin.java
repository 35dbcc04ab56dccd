/*
 * Backs the condition field edit page and keeps the field type, its base data type and its
 * drop-down items consistent. Drop-down items sit in three model fields: comboitem shows the
 * captions, comboitemjson stores the same caption text, and comboitemjson_tag stores the full
 * {"items":[{Value,Caption}...]} JSON. Clicking comboitem opens a modal editor seeded with the tag
 * JSON, and its close callback rebuilds all three fields. initData restores comboitem from
 * comboitemjson after load and copy. On import, beforeImportData checks a "key:value,key:value"
 * text and parses it into the same shapes, and afterImportData drops a base data type from rows
 * that are not base-data fields.
 */
package kd.ssc.task.formplugin.condition;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.JSONUtils;
import kd.ssc.task.business.condition.ConFieldTypeEnum;

/**
 * 条件字段基本信息页面
 *
 */
public class ConditionFieldFormPlugin extends AbstractBillPlugIn {

    /**
     * Key of the drop-down item control; it is both a click target and a model field whose text
     * lists the item captions.
     */
    private static final String KEY_COMBO_ITEM = "comboitem";

    /**
     * Action id that links the modal opened by showConditionEditForm to closedCallBack; both sides
     * must use this same value.
     */
    private static final String CB_EDIT_CONDITION = "editCondition";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click never receives comboitem clicks and the item editor
        // cannot be opened.
        addClickListeners(KEY_COMBO_ITEM);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_COMBO_ITEM.equals(key)) {
            showConditionEditForm();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read, so a change set with several rows is judged by its
        // first one.
        Object oldValue = valueSet[0].getOldValue();
        Object newValue = valueSet[0].getNewValue();

        if (KEY_COMBO_ITEM.equals(propName)) {
            // Emptying comboitem also drops the stored caption text and JSON, so a later load or
            // editor cannot bring back the removed items.
            if (ObjectUtils.isEmpty(newValue)) {
                model.setValue("comboitemjson", null);
                model.setValue("comboitemjson_tag", null);
            }
        } else if ("fieldtype".equals(propName)) {
            // The old value decides what is cleared: leaving base data drops the base data type,
            // and leaving drop-down drops comboitem; moving between other types clears nothing.
            if (ConFieldTypeEnum.BASE_DATA.getValue().equals(oldValue)) {
                model.setValue("basedatatype", null);
            } else if (ConFieldTypeEnum.COMBO.getValue().equals(oldValue)) {
                model.setValue(KEY_COMBO_ITEM, null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        IDataModel model = getModel();
        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        if (CB_EDIT_CONDITION.equals(actionId)) {
            // A null or empty return means the editor closed without data, so the current items
            // stay as they are.
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            // Example: the editor returns
            // {value:[{Value:a,Caption:Alpha},{Value:b,Caption:Beta}]}. comboJsonStr becomes
            // {"items":[...]} and comboItemDes becomes "Alpha,Beta", which goes to both comboitem
            // and comboitemjson, while the full JSON goes to the tag.
            String comboJsonStr = convertCombo2Json(returnData);
            String comboItemDes = this.getCaptionFromComboJson(comboJsonStr);
            model.setValue(KEY_COMBO_ITEM, comboItemDes);
            model.setValue("comboitemjson", comboItemDes);
            model.setValue("comboitemjson_tag", comboJsonStr);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // After a copy, comboitem is refilled from the stored caption text, the same way as after
        // load.
        this.initData();
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        String type = (String) model.getValue("fieldtype");
        DynamicObject baseDataType = (DynamicObject) model.getValue("basedatatype");
        // An imported row can carry a base data type under another field type; it is cleared so
        // that only base-data fields keep one.
        if (!ConFieldTypeEnum.BASE_DATA.getValue().equals(type)) {
            if (baseDataType != null) {
                model.setValue("basedatatype", null);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // 该字段已经被引用的指挥进行显示
        boolean referenced = BaseDataRefrenceHelper.isRefrenced("ssc_condition_field", getModel().getDataEntity().getPkValue());
        // Once this record is referenced elsewhere, its field type and base data type are locked
        // against edits.
        if (referenced) {
            this.getView().setEnable(Boolean.FALSE, "fieldtype");
            this.getView().setEnable(Boolean.FALSE, "basedatatype");
        }
        // 若字段的禁用状态为禁用，则带出时，其content属性值所包含的属性页面都要禁用
        String enable = (String) this.getModel().getValue("enable");
        // An enable value of "0" disables the whole content panel, so every control inside it
        // becomes read-only.
        if ("0".equals(enable)) {
            this.getView().setEnable(Boolean.FALSE, "conentpanel");
        }
        this.initData();
        // 将数据模型状态重置
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // Only in edit status is the number locked; other statuses leave it editable.
        if (opStatus.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(Boolean.FALSE,"number");
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Runs for each imported row before it is written; cancelling here stops the row with the
        // added message.
        JSONObject row = (JSONObject) e.getSourceData();
        String fieldType = row.getString("fieldtype");
        if (ConFieldTypeEnum.BASE_DATA.getValue().equals(fieldType)) {
            JSONObject baseDataType = row.getJSONObject("basedatatype");
            // Base-data rows need a basedatatype object, and an absent or empty one cancels the
            // import.
            if (ObjectUtils.isEmpty(baseDataType)) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, ResManager.loadKDString("当字段类型为基础资料时，基础资料类型必录。", "ConditionFieldFormPlugin_0", "ssc-task-formplugin"));
            }
        } else if (ConFieldTypeEnum.COMBO.getValue().equals(fieldType)) {
            String comboItem = row.getString(KEY_COMBO_ITEM);
            if (StringUtils.isBlank(comboItem)) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, ResManager.loadKDString("当字段类型为下拉列表时，下拉项必录。", "ConditionFieldFormPlugin_1", "ssc-task-formplugin"));
            } else {
                // The comboitem text is split on commas into pairs and each pair on colons;
                // checking stops at the first bad pair.
                String[] arr = comboItem.split(",");
                List<Map<String, String>> items = new ArrayList<>(4);
                Set<String> keySet = new HashSet<>();
                Set<String> valueSet = new HashSet<>();
                for (String s : arr) {
                    String[] pair = s.split(":");
                    // Each pair must split into exactly two parts: "a:b:c" gives three and "a:"
                    // gives one (trailing empty parts are dropped), so both are rejected.
                    if (pair.length != 2) {
                        e.setCancel(true);
                        e.addCancelMessage(0, -1, ResManager.loadKDString("下拉项不符合格式要求，请按照key1:value1，key2:value2的格式编辑内容。", "ConditionFieldFormPlugin_2", "ssc-task-formplugin"));
                        if (!items.isEmpty()) {
                            items = null;
                        }
                        break;
                    }
                    String key = pair[0];
                    String value = pair[1];
                    // Keys and captions are each capped at 50 characters.
                    if (key.length() > 50 || value.length() > 50) {
                        e.setCancel(true);
                        e.addCancelMessage(0, -1, ResManager.loadKDString("下拉项的key和value字符长度不能超过50。", "ConditionFieldFormPlugin_3", "ssc-task-formplugin"));
                        break;
                    }
                    // Set.add returns false on a repeat, so a second "a" key stops the loop.
                    if (!keySet.add(key)) {
                        e.setCancel(true);
                        e.addCancelMessage(0, -1, ResManager.loadKDString("下拉项的key不能重复。", "ConditionFieldFormPlugin_4", "ssc-task-formplugin"));
                        break;
                    }
                    // Captions must be unique too; "a:X,b:X" is rejected at the second pair.
                    if (!valueSet.add(value)) {
                        e.setCancel(true);
                        e.addCancelMessage(0, -1, ResManager.loadKDString("下拉项的value不能重复。", "ConditionFieldFormPlugin_5", "ssc-task-formplugin"));
                        break;
                    }
                    // Value holds the key and Caption holds the text, matching the Caption key
                    // that getCaptionFromComboJson reads.
                    Map<String, String> item = new HashMap<>(2);
                    item.put("Value", key);
                    item.put("Caption", value);
                    items.add(item);
                }
                // Any failed check above sets cancel, so nothing is written to the row or the
                // model.
                if (e.isCancel()) {
                    return;
                }
                if (items != null && items.size() > 0) {
                    // Captions pass through a set, so the joined text follows set order rather
                    // than input order; "a:Alpha,b:Beta" may give "Beta,Alpha". The text is cut to
                    // 255 characters.
                    Set<String> captions = items.stream().map(i -> i.get("Caption")).collect(Collectors.toSet());
                    String itemDes = StringUtils.substring(String.join(",", captions), 0, 255);
                    // The row's comboitem is replaced with the caption text, while the model gets
                    // the caption text and, in the tag field, the {"items":[...]} JSON.
                    row.put("comboitem", itemDes);
                    this.getModel().setValue("comboitemjson", itemDes);

                    Map<String, List<Map<String, String>>> itemMap = new HashMap<>(1);
                    itemMap.put("items", items);
                    this.getModel().setValue("comboitemjson_tag", SerializationUtils.toJsonString(itemMap));
                }
            }
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        IDataModel model = this.getModel();
        // Copies the stored caption text into the displayed comboitem field.
        model.setValue(KEY_COMBO_ITEM, model.getValue("comboitemjson"));
    }

    /**
     * 显示条件编辑框
     */
    private void showConditionEditForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ssc_comboitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The editor receives the full item JSON under the custom parameter "value" so it can show
        // the current items; this is null when no items are set yet.
        String comboJson = (String) this.getModel().getValue("comboitemjson_tag");
        showParameter.setCustomParam("value", comboJson);
        // Closing the modal calls closedCallBack on this plugin with CB_EDIT_CONDITION as the
        // action id.
        CloseCallBack closeCallBack = new CloseCallBack(this, CB_EDIT_CONDITION);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * list转为json
     * 条件编辑框返回的是Map，其value为list，对象为Map
     */
    public String convertCombo2Json(Object returnData) {
        // Expects a map whose "value" entry is the list of item maps; a null map or a missing
        // entry yields null.
        Map<String, Object> ret = (Map<String, Object>) returnData;
        if (ret == null) {
            return null;
        }
        Object valueJson = ret.get("value");
        if (valueJson == null) {
            return null;
        }
        List<Map<String, Object>> map = (List<Map<String, Object>>) valueJson;
        Map<String, Object> reMap = new HashMap<>(1);
        reMap.put("items", map);
        // The list is wrapped under "items" so the result has the same shape as comboitemjson_tag.
        return JSONObject.toJSONString(reMap);
    }

    /**
     * 下拉框的json转换成明细文本，多个用逗号隔开
     */
    public String getCaptionFromComboJson(Object fieldPropJSON) {
        // Null, blank text or JSON without an items list all give null; otherwise captions are
        // joined with commas in list order and cut to 255 characters.
        if (fieldPropJSON == null) {
            return null;
        }
        if (StringUtils.isBlank(fieldPropJSON.toString())) {
            return null;
        }
        List<Map<String, Object>> maps = this.coverJson2List((String) fieldPropJSON);
        if (maps == null) {
            return null;
        }
        String caption = maps.stream().map(item -> item.get("Caption").toString()).collect(Collectors.joining(","));
        return StringUtils.substring(caption, 0, 255);
    }

    /**
     * 字符串中的items转为List
     */
    private List<Map<String, Object>> coverJson2List(String jsonStr) {
        // Parses the text and casts the items entry back to a list of maps; a missing items entry
        // yields null, and a failed cast is rethrown as KDException.
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        if (jsonObject == null) {
            return null;
        }
        Object value = jsonObject.get("items");
        List<Map<String, Object>> remap = null;
        if (value != null) {
            try {
                remap = (List<Map<String, Object>>) JSONUtils.cast(value.toString(), List.class);
            } catch (Exception e) {
                throw new KDException(new ErrorCode("IOException", e.getMessage()));
            }
        }
        return remap;
    }

}
