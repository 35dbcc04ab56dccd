/*
 * Lets a user pick a source bill and map each enabled condition field to one field of that bill,
 * saving the pairs as ssc_confield_mapping records. Choosing a source bill rebuilds the entry grid
 * from a left join of condition fields with that bill's existing mappings. Clicking a row's bill
 * field opens a field picker, and its close callback writes the chosen name and number into the
 * current row. After a successful checksave, changed rows become updates, deletions and inserts.
 * The page cache keeps the previous source bill id until the switch confirmation returns, and the
 * model's data-changed flag drives both the switch prompt and the close prompt.
 */
package kd.ssc.task.formplugin.condition;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.ssc.task.business.condition.ConFieldTypeEnum;

/**
 * 条件结构字段与单据字段的映射维护插件
 *
 */
public class BillField2ConFieldEditPlugin extends AbstractFormPlugin {

    /**
     * Operation key of the form operation; only after it succeeds does afterDoOperation write the
     * mapping changes.
     */
    private static final String OP_CHECK_SAVE = "checksave";

    /**
     * Page-cache key for the id of the source bill shown before a switch that is still waiting for
     * confirmation.
     */
    private static final String CK_OLD_VALUE = "conFieldOldValue";

    /**
     * Callback id of the confirm box shown when the source bill changes while rows have unsaved
     * edits.
     */
    private static final String CB_CONFIRM_CHANGE = "callback_confirmChange";

    /**
     * Action id of the field-picker form, matched in closedCallBack to accept its return data.
     */
    private static final String CB_SELECT_PROP = "callback_selectProp";


    @Override
    public void registerListener(EventObject e) {
        // Only the bill field control and the cancel button are listened to. The bill field opens
        // the picker in click, and the cancel button is intercepted in beforeClick.
        addClickListeners("billfield", "btncancel");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so one change event is handled at a
        // time.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        if ("dimsourcebill".equals(propName)) {
            DynamicObjectCollection entry = dataModel.getEntryEntity("entryentity");
            // The prompt appears only when a previous bill existed and at least one row carries
            // business edits. A first selection, or a switch with nothing edited, rebuilds the
            // grid straight away.
            if (dataModel.getDataChanged() && oldValue != null
                    && entry.stream().anyMatch(c -> c.getDataEntityState().isBizChanged())) {
                view.showConfirm(ResManager.loadKDString("数据未保存，切换来源单据将清除所有映射信息，确认切换？", "BillField2ConFieldEditPlugin_0", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CB_CONFIRM_CHANGE, this));
                // By now the field already holds the new bill, so the old id is stored for
                // confirmCallBack to restore on cancel.
                String oldDataId = ((DynamicObject) oldValue).getString("id");
                this.getPageCache().put(CK_OLD_VALUE, oldDataId);
            } else  {
                switchEntry((DynamicObject) newValue);
            }
        } else if ("billfield".equals(propName)) {
            // Clearing the displayed field name also clears its number. An empty number is what
            // marks a row for deletion at save time.
            if (StringUtils.isEmpty((String) newValue)) {
                dataModel.setValue("billfieldnumber", null, rowIndex);
            }
        }
    }

    /**
     * 生成单据字段与条件字段的映射
     * @param entityNumber
     */
    private void buildEntryData(String entityNumber) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The grid is emptied first, so it stays empty when the query returns nothing. The new
        // rows also then start at index 0, which the loop below relies on.
        model.deleteEntryData("entryentity");
        // A left join keeps every condition field, mapped or not, and brings in only mapping
        // records for this source bill.
        QFilter joinFilter = QFilter.join("id", "ssc_confield_mapping.confield", new QFilter("ssc_confield_mapping.sourcebill", "=", entityNumber), ORMHint.JoinHint.LEFT, true);
        QFilter ableFilter = new QFilter("enable", "=", "1");
        String selectField = "id confield,R.id mId,R.billfield billfield,R.billfieldnumber billfieldnumber";
        // Expands the R alias in every column to the mapping entity name. The select string has no
        // other capital R.
        selectField = selectField.replaceAll("R", "ssc_confield_mapping");
        DynamicObjectCollection mappingCol = QueryServiceHelper.query("ssc_condition_field", selectField, new QFilter[]{joinFilter, ableFilter});
        if (mappingCol == null || mappingCol.size() == 0) {
            return;
        }
        // Mapped rows come first in ascending bill-field order, and unmapped rows (null bill
        // field) go last. For example, billfield values "b", null and "a" sort to "a", "b", null.
        mappingCol.sort((m1, m2) -> {
            String s1 = m1.getString("billfield");
            String s2 = m2.getString("billfield");
            if (s1 == null && s2 == null) {
                return 0;
            }
            if (s1 == null) {
                return 1;
            }
            if (s2 == null) {
                return -1;
            }
            return s1.compareTo(s2);
        });
        // The returned row indexes double as positions in mappingCol. That holds only because the
        // entry was cleared above.
        for (int index : model.batchCreateNewEntryRow("entryentity",mappingCol.size())) {
            DynamicObject mapping = mappingCol.get(index);
            // Unmapped rows get no mapping id from the join, so afterDoOperation treats them as
            // new when a bill field is later chosen.
            model.setValue("id", mapping.getLong("mId"), index);
            model.setValue("confield", mapping.getLong("confield"), index);
            model.setValue("billfield", mapping.getString("billfield"), index);
            model.setValue("billfieldnumber", mapping.getString("billfieldnumber"), index);
        }

        view.updateView("entryentity");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        IDataModel model = this.getModel();
        String callBackId = event.getCallBackId();
        if (CB_CONFIRM_CHANGE.equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // The field already holds the new bill, so confirming just rebuilds the grid for
                // it.
                switchEntry((DynamicObject) model.getValue("dimsourcebill"));
            } else {
                // 恢复原来的值
                String oldValue = this.getPageCache().get(CK_OLD_VALUE);
                // beginInit/endInit keep this restore from firing propertyChanged again, which
                // would otherwise re-run the switch logic. Setting the base-data field by its id
                // restores the old bill.
                model.beginInit();
                model.setValue("dimsourcebill", oldValue);
                model.endInit();
                this.getView().updateView("dimsourcebill");
            }
        } else if ("continue_close".equals(callBackId)) {
            // Yes is the button relabelled "exit directly" in showClose. Closing discards the
            // edits.
            if (event.getResult() == MessageBoxResult.Yes) {
                this.getView().close();
            }
        }
    }

    /**
     * 切换维护的单据
     */
    private void switchEntry(DynamicObject newSourceBill) {
        IDataModel model = this.getModel();
        if (newSourceBill != null) {
            String entityNumber = newSourceBill.getString("number");
            buildEntryData(entityNumber);
        } else {
            model.deleteEntryData("entryentity");
        }
        // Rows loaded from the database are not user edits, so the changed flag is reset. Without
        // this, the close prompt and save would treat a fresh load as unsaved work.
        model.setDataChanged(false);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btncancel".equals(key)) {
            // The click is cancelled only when there are changes. With no changes, the cancel
            // button's own behaviour proceeds.
            if (this.getModel().getDataChanged()) {
                evt.setCancel(true);
                // 确认关闭
                this.showClose();
            }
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
     * 显示字段选择弹窗
     */
    private void showPropSelectForm() {
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        // Needs a source bill selected and a condition field on the current row; the casts and
        // getString calls assume both are non-null.
        String entityNumber = ((DynamicObject) model.getValue("dimsourcebill")).getString("number");
        DynamicObject conField = (DynamicObject) model.getValue("confield", currentRowIndex);
        String fieldType = conField.getString("fieldtype");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ssc_entitytree");
        showParameter.setCustomParam("entityNumber", entityNumber);
        showParameter.setCustomParam("conFieldType", fieldType);
        // For base-data condition fields, the picker also gets the base-data type number, so it
        // can offer matching fields.
        if (ConFieldTypeEnum.BASE_DATA.getValue().equals(fieldType)) {
            // 基础资料还需要basedatatype
            showParameter.setCustomParam("baseDataType", conField.getString("basedatatype.number"));
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, CB_SELECT_PROP));
        this.getView().showForm(showParameter);
    }

    private void showClose() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // Relabels Cancel as "back to edit" and Yes as "exit directly". The chosen result is
        // handled under the continue_close id in confirmCallBack.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "BillField2ConFieldEditPlugin_1", "ssc-task-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("直接退出", "BillField2ConFieldEditPlugin_2", "ssc-task-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "BillField2ConFieldEditPlugin_3", "ssc-task-formplugin", new Object[0]) + "\r\n" +
                ResManager.loadKDString("若不保存，将丢失这些更改。", "BillField2ConFieldEditPlugin_4", "ssc-task-formplugin", new Object[0]);
        // Turns a literal backslash-r-backslash-n text sequence, as may appear in translated
        // resources, into a real line break.
        msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
        // Shows the model's change description as the detail of the confirm box.
        this.getView()
                .showConfirm(msg, this.getModel().getChangeDesc(),
                        options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return means the picker closed without a selection, so the row is left unchanged.
        if (returnData == null) {
            return;
        }

        Map<String, Object> map = (Map<String, Object>) returnData;

        if (CB_SELECT_PROP.equals(actionId)) {
            String number = (String) map.get("number");
            String name = (String) map.get("name");
            int currentRowIndex = model.getEntryCurrentRowIndex("entryentity");
            // Setting a non-empty name fires propertyChanged without clearing the number. The
            // number is then written for the same row.
            model.setValue("billfield", name, currentRowIndex);
            model.setValue("billfieldnumber", number, currentRowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String operateKey = eventArgs.getOperateKey();
        // A failed checksave skips all writes and shows no success message.
        if (OP_CHECK_SAVE.equals(operateKey) && eventArgs.getOperationResult().isSuccess()) {
            // 检查当前是否有修改
            if (model.getDataChanged()) {
                // 保存
                DynamicObjectCollection mappingCol = model.getEntryEntity("entryentity");
                // Only rows with business edits are written. Untouched rows keep their stored
                // mappings.
                List<DynamicObject> changedRows = mappingCol.stream().filter(c -> c.getDataEntityState().isBizChanged()).collect(Collectors.toList());
                if ((changedRows.size() > 0)) {
                    String entityNumber = ((DynamicObject) model.getValue("dimsourcebill")).getString("number");
                    // 保存更改：新增、编辑、没有映射的要删掉
                    Set<Long> deleteMappingIds = new HashSet<>(4);
                    List<DynamicObject> saveData = new ArrayList<>(changedRows.size());
                    Map<Long, DynamicObject> updateTempData = new HashMap<>(changedRows.size());
                    boolean needReload = false;
                    for (DynamicObject changedRow : changedRows) {
                        long mappingId = changedRow.getLong("id");
                        String billField = changedRow.getString("billfield");
                        String billFieldNumber = changedRow.getString("billfieldnumber");
                        // Row classification by mapping id and bill-field number. Id above 0 with
                        // a number means update. Id above 0 without a number means delete. Id 0
                        // with a number means insert. Id 0 without a number is ignored.
                        if (mappingId > 0 && StringUtils.isNotEmpty(billFieldNumber)) {
                            // 更新
                            updateTempData.put(mappingId, changedRow);
                        } else if (mappingId > 0 && StringUtils.isEmpty(billFieldNumber)) {
                            // 删除映射
                            deleteMappingIds.add(mappingId);
                            // The stored mapping is deleted below, so the row no longer holds a mapping id.
                            changedRow.set("id", 0L);
                        } else if (mappingId == 0 && StringUtils.isNotEmpty(billFieldNumber)) {
                            // 新建映射
                            DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("ssc_confield_mapping");
                            newData.set("confield", changedRow.get("confield"));
                            newData.set("sourcebill", entityNumber);
                            newData.set("billfield", billField);
                            newData.set("billfieldnumber", billFieldNumber);
                            saveData.add(newData);
                            // 被赋予新id了
                            needReload = true;
                        }
                    }

                    // 批量查询更新的数据
                    if (updateTempData.size() > 0) {
                        // Loads all updated mappings in one call and copies the row's field name
                        // and number onto each loaded record. Ids that load does not return are
                        // not saved.
                        DynamicObject[] load = BusinessDataServiceHelper.load(
                                updateTempData.keySet().toArray(new Long[0]),
                                EntityMetadataCache.getDataEntityType("ssc_confield_mapping"));
                        for (DynamicObject row : load) {
                            Long id = row.getLong("id");
                            DynamicObject temp = updateTempData.get(id);
                            if (temp != null) {
                                row.set("billfield", temp.get("billfield"));
                                row.set("billfieldnumber", temp.get("billfieldnumber"));
                                saveData.add(row);
                            }
                        }
                    }

                    if (deleteMappingIds.size() > 0) {
                        // Deletions run before the save, and separately from it.
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ssc_confield_mapping"), deleteMappingIds.toArray());
                        // When records are also saved, the flag is reset after a successful save
                        // instead.
                        if (saveData.size() == 0) {
                            // 只有delete的时候需要手动设置，否则放在保存逻辑里面
                            model.setDataChanged(false);
                        }
                    }

                    if (saveData.size() > 0) {
                        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ssc_confield_mapping",
                                saveData.toArray(new DynamicObject[0]), null);
                        // On failure the message is shown and the method returns. The data-changed
                        // flag stays set and no success message appears.
                        if (!operationResult.isSuccess()) {
                            this.getView().showTipNotification(operationResult.getMessage());
                            return;
                        } else {
                            // Inserted rows still hold id 0 in the grid. Reloading fetches their
                            // new ids, so a later save updates them rather than inserting
                            // duplicates.
                            if (needReload) {
                                buildEntryData(entityNumber);
                            }
                            // 需要设置数据已经更新了
                            model.setDataChanged(false);
                        }
                    }
                }
            }
            // Shown after any successful checksave, including one with nothing to write.
            view.showSuccessNotification(ResManager.loadKDString("保存成功。", "ConField2BillFieldEditPlugin_1", "ssc-task-formplugin", new Object[0]));
        }
    }
}
