/*
 * Edits the mappings from one condition field ("dimconfield") to fields of source bills. The
 * mappings are shown in the "entryentity" grid and stored as separate "ssc_confield_mapping"
 * records rather than as the form's own data. Choosing a condition field reloads its mapping rows
 * from the database, ids of deleted saved rows collect as a JSON list in the page cache, and
 * edited or new rows are found by their biz-changed state. After a successful "checksave",
 * afterDoOperation deletes the cached ids and saves new and updated records. The bill field is
 * picked in a separate "ssc_entitytree" form, and its close callback writes the chosen name and
 * number into the current row.
 */
package kd.ssc.task.formplugin.condition;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.ssc.task.business.condition.ConFieldTypeEnum;

public class ConField2BillFieldEditPlugin extends AbstractFormPlugin {

    /**
     * Operation key whose successful completion makes afterDoOperation write the grid back to the
     * mapping records.
     */
    private static final String OP_CHECK_SAVE = "checksave";

    /**
     * Page-cache key for the JSON list of ids of saved rows deleted from the grid; switchEntry
     * clears it, and so does afterDoOperation once it has deleted them.
     */
    private static final String CK_DELETE_ROW_ID = "deleteRowId";
    /**
     * Page-cache key for the id of the condition field shown before an unconfirmed switch, so a
     * cancelled switch can restore it.
     */
    private static final String CK_OLD_VALUE = "conFieldOldValue";
    private static final String CB_CONFIRM_CHANGE = "callback_confirmChange";
    private static final String CB_SELECT_PROP = "callback_selectProp";

    @Override
    public void registerListener(EventObject e) {
        // A click on "billfield" opens the field picker, while "btncancel" is intercepted in
        // beforeClick to guard unsaved changes.
        this.addClickListeners(new String[]{"billfield","btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When the caller passes "defConField", the form is locked to that condition field and its
        // mappings load at once; its string form must parse as a long, e.g. "42" gives 42L. The
        // same parameter later makes a successful save return "success" to the parent and close.
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        Object defConField = fsp.getCustomParam("defConField");
        if (defConField != null) {
            this.getModel().setValue("dimconfield", defConField);
            view.setEnable(Boolean.FALSE, new String[]{"dimconfield"});
            this.buildEntryData(Long.parseLong(defConField.toString()));
        }
    }

    /**
     * Collects ids so afterDoOperation can delete the matching records; rows with id 0 or less
     * were never saved and are skipped. Ids accumulate across deletions, so deleting rows with ids
     * 5 and then 9 leaves [5, 9] in the cache.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        IDataModel model = this.getModel();

        String deletedCache = this.getPageCache().get(CK_DELETE_ROW_ID);
        List<Long> deleteList = null;
        if (StringUtils.isNotBlank(deletedCache)) {
            deleteList = SerializationUtils.fromJsonString(deletedCache, List.class);
        }
        if (deleteList == null) {
            deleteList = new ArrayList<>(1);
        }

        for (int rowIndex : e.getRowIndexs()) {
            Long id = (Long) model.getValue("id", rowIndex);
            if (id > 0) {
                deleteList.add(id);
            }
        }
        this.getPageCache().put(CK_DELETE_ROW_ID, SerializationUtils.toJsonString(deleteList));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();

        String propName = e.getProperty().getName();
        // Only the first entry of the change set is inspected.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        if ("dimconfield".equals(propName)) {
            DynamicObjectCollection entry = dataModel.getEntryEntity("entryentity");
            String deleteRows = this.getPageCache().get(CK_DELETE_ROW_ID);

            // A confirmation is needed only when there was a previous field, the model is dirty,
            // and there are pending deletions or an edited row; in every other case the grid is
            // rebuilt immediately without asking.
            if (dataModel.getDataChanged() && oldValue != null &&
                    (deleteRows != null || entry.stream().anyMatch(c -> c.getDataEntityState().isBizChanged()))) {
                view.showConfirm(ResManager.loadKDString("\u6570\u636e\u672a\u4fdd\u5b58\uff0c\u5207\u6362\u6761\u4ef6\u5b57\u6bb5\u5c06\u6e05\u9664\u6240\u6709\u6620\u5c04\u4fe1\u606f\uff0c\u786e\u8ba4\u5207\u6362\uff1f",
                        "ConField2BillFieldEditPlugin_0", "ssc-task-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CB_CONFIRM_CHANGE, this));

                // The model already holds the new value here, so the old id is cached for
                // confirmCallBack to put back if the user cancels.
                String oldDataId = ((DynamicObject) oldValue).getString("id");
                this.getPageCache().put(CK_OLD_VALUE, oldDataId);
            } else {
                this.switchEntry((DynamicObject) newValue);
            }
        } else if ("sourcebill".equals(propName)) {
            // A picked field belongs to the previous source bill, so it is cleared when the bill
            // changes.
            dataModel.setValue("billfield", null, rowIndex);
        } else if ("billfield".equals(propName) && StringUtils.isEmpty((String) newValue)) {
            // Clearing the field name also clears its number, keeping the pair consistent.
            dataModel.setValue("billfieldnumber", null, rowIndex);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        IDataModel model = this.getModel();
        String callBackId = event.getCallBackId();
        // On Yes, the new condition field already in the model is loaded. Otherwise the cached old
        // id is written back inside beginInit/endInit so no change event fires and the prompt is
        // not raised again. The control is then refreshed explicitly.
        if (CB_CONFIRM_CHANGE.equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                this.switchEntry((DynamicObject) model.getValue("dimconfield"));
            } else {
                String oldValue = this.getPageCache().get(CK_OLD_VALUE);
                model.beginInit();
                model.setValue("dimconfield", oldValue);
                model.endInit();
                this.getView().updateView("dimconfield");
            }
        } else if ("continue_close".equals(callBackId)) {
            if(event.getResult() == MessageBoxResult.Yes) {
                this.getView().close();
            }
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The cancel button is stopped only when there are unsaved changes, and the confirmation
        // from showClose then decides whether to close.
        if ("btncancel".equals(key) && this.getModel().getDataChanged()) {
            evt.setCancel(true);
            this.showClose();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if ("billfield".equals(key)) {
            this.showPropSelectForm();
        }
    }

    /**
     * Opens the field tree for the current row's source bill, passing the bill number and the
     * condition field's type, plus the base-data type number when the type is base data. Nothing
     * opens if the row has no source bill, and a condition field must already be selected.
     */
    private void showPropSelectForm() {
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject sourceBill = (DynamicObject) model.getValue("sourcebill", currentRowIndex);
        if (sourceBill == null) {
            return;
        }
        String entityNumber = sourceBill.getString("number");
        DynamicObject conField = (DynamicObject) model.getValue("dimconfield");
        String fieldType = conField.getString("fieldtype");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ssc_entitytree");

        showParameter.setCustomParam("entityNumber", entityNumber);
        showParameter.setCustomParam("conFieldType", fieldType);
        if (ConFieldTypeEnum.BASE_DATA.getValue().equals(fieldType)) {
            showParameter.setCustomParam("baseDataType", conField.getString("basedatatype.number"));
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The picker's result comes back to closedCallBack under this action id.
        showParameter.setCloseCallBack(new CloseCallBack(this, CB_SELECT_PROP));
        this.getView().showForm(showParameter);
    }
    /**
     * Relabels the Cancel and Yes buttons and passes the model's change description as detail; Yes
     * is handled as "continue_close" in confirmCallBack.
     */
    private void showClose(){
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("\u8fd4\u56de\u7f16\u8f91","BillField2ConFieldEditPlugin_1", "ssc-task-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("\u76f4\u63a5\u9000\u51fa","BillField2ConFieldEditPlugin_2", "ssc-task-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u9000\u51fa\uff1f","BillField2ConFieldEditPlugin_3", "ssc-task-formplugin") + "\r\n" + ResManager.loadKDString("\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002","BillField2ConFieldEditPlugin_4", "ssc-task-formplugin");
        // Turns any literal backslash-r-backslash-n text in the loaded resources into a real line
        // break.
        msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
        this.getView().showConfirm(msg,getModel().getChangeDesc(),options,ConfirmTypes.Save,confirmCallBacks,btnNameMaps);
    }

    /**
     * Expects a map with "number" and "name" from the picker; a null result, e.g. when the picker
     * is closed without choosing, leaves the row unchanged. The target row is the grid's current
     * row at close time.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) returnData;
        if (CB_SELECT_PROP.equals(actionId)) {
            String number = (String) map.get("number");
            String name = (String) map.get("name");
            int currentRowIndex = model.getEntryCurrentRowIndex("entryentity");
            model.setValue("billfield", name, currentRowIndex);
            model.setValue("billfieldnumber", number, currentRowIndex);
        }
    }

    /**
     * Rebuilds the grid for the new field or empties it when the field is cleared, and discards
     * pending deletion ids. It then marks the model unchanged, so the freshly loaded rows neither
     * trigger the switch prompt nor the unsaved-changes warning on cancel.
     */
    private void switchEntry(DynamicObject newConField) {
        IDataModel model = this.getModel();
        if (newConField != null) {
            Long conFieldId = newConField.getLong("id");
            this.buildEntryData(conFieldId);
        } else {
            model.deleteEntryData("entryentity");
        }
        this.getPageCache().remove(CK_DELETE_ROW_ID);
        model.setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String operateKey = eventArgs.getOperateKey();
        if (OP_CHECK_SAVE.equals(operateKey)) {
            if (eventArgs.getOperationResult().isSuccess()) {
                //保存映射数据
                if (model.getDataChanged()) {
                    String deleteRows = this.getPageCache().get(CK_DELETE_ROW_ID);
                    DynamicObjectCollection mappingCol = model.getEntryEntity("entryentity");
                    //修改的或新增的
                    List<DynamicObject> changedRows = mappingCol.stream().filter(c -> c.getDataEntityState().isBizChanged()).collect(Collectors.toList());
                    if (deleteRows != null || changedRows.size() > 0) {
                        long conFieldId = ((DynamicObject) model.getValue("dimconfield")).getLong("id");
                        Map<Long, DynamicObject> updateData = new HashMap<>(changedRows.size());
                        List<DynamicObject> saveData = new ArrayList<>(changedRows.size());
                        //分发修改数据与新增数据
                        for (DynamicObject changedRow : changedRows) {
                            long id = changedRow.getLong("id");
                            if (id > 0) {
                                updateData.put(id, changedRow);
                            } else {//新创数据保存
                                DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("ssc_confield_mapping");
                                newData.set("confield", conFieldId);
                                newData.set("sourcebill", changedRow.get("sourcebill"));
                                newData.set("billfield", changedRow.get("billfield"));
                                newData.set("billfieldnumber", changedRow.get("billfieldnumber"));
                                saveData.add(newData);
                            }
                        }
                        //加载修改数据
                        if (!updateData.isEmpty()) {
                            DynamicObject[] load = BusinessDataServiceHelper.load(updateData.keySet().toArray(new Long[0]),
                                    EntityMetadataCache.getDataEntityType("ssc_confield_mapping"));
                            for (DynamicObject row : load) {
                                Long id = row.getLong("id");
                                DynamicObject temp = updateData.get(id);
                                if (temp != null) {
                                    row.set("sourcebill", temp.get("sourcebill"));
                                    row.set("billfield", temp.get("billfield"));
                                    row.set("billfieldnumber", temp.get("billfieldnumber"));
                                    saveData.add(row);
                                }
                            }
                        }
                        //删除已删除行的映射数据
                        String deletedCache = this.getPageCache().get(CK_DELETE_ROW_ID);
                        List<Long> deleteList = null;
                        if (StringUtils.isNotBlank(deletedCache)) {
                            deleteList = SerializationUtils.fromJsonString(deletedCache, List.class);
                        }
                        if (deleteList != null && deleteList.size() > 0) {
                            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ssc_confield_mapping"), deleteList.toArray());
                            this.getPageCache().remove(CK_DELETE_ROW_ID);
                        }
                        //保存新增数据与加载修改数据
                        if (saveData.size() > 0) {
                            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                                    "ssc_confield_mapping",saveData.toArray(new DynamicObject[0]),null);
                            // A failed save shows its message and returns early, so the model
                            // stays dirty and no success notice or close follows.
                            if (!operationResult.isSuccess()) {
                                this.getView().showTipNotification(operationResult.getMessage());
                                return;
                            }
                            model.setDataChanged(false);
                        }
                    }
                }
                view.showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002","ConField2BillFieldEditPlugin_1",
                        "ssc-task-formplugin"));
                // Only a form opened with "defConField" returns "success" to its parent and
                // closes; a form opened without it stays open after the notice.
                Object defConField = view.getFormShowParameter().getCustomParam("defConField");
                if (defConField != null) {
                    view.returnDataToParent("success");
                    view.close();
                }
            }
        }
    }

    /**
     * Replaces the grid with every mapping record of the given condition field, copying each id so
     * later edits update existing records instead of inserting new ones. Each index returned by
     * batchCreateNewEntryRow serves as both the query-result index and the grid row index. This
     * works because the grid was emptied first, so three records fill rows 0, 1 and 2.
     */
    private void buildEntryData(Long conFieldId) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        model.deleteEntryData("entryentity");
        //构建数据
        QFilter fieldFilter = new QFilter("confield", "=", conFieldId);
        DynamicObjectCollection mappingCol = QueryServiceHelper.query("ssc_confield_mapping",
                "id,sourcebill,billfield,billfieldnumber", new QFilter[]{fieldFilter});
        if (mappingCol != null && mappingCol.size() > 0) {
            for (int index : model.batchCreateNewEntryRow("entryentity",mappingCol.size())) {
                DynamicObject mapping = mappingCol.get(index);;
                model.setValue("id", mapping.getLong("id"), index);
                model.setValue("sourcebill", mapping.getString("sourcebill"), index);
                model.setValue("billfield", mapping.getString("billfield"), index);
                model.setValue("billfieldnumber", mapping.getString("billfieldnumber"), index);
            }
        }

        view.updateView("entryentity");
    }
}
