/*
 * Supplies the parameter form for an attachment-count function. When the form is created it
 * records the current bill entity, defaults the ID property to "id" and fills the "fieldkey" combo
 * with the form's attachment panels, taken from runtime metadata. checkSetting requires both an ID
 * property and a panel. getSetting then turns the choices into the function expression text.
 */
package kd.ssc.task.function;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.func.AbstractFuncParamPlugIn;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AttachmentsNumFuncFormPlugin extends AbstractFuncParamPlugIn {
    private static final String CURRENT_BILL = "currentbill";
    private static final String CURRENT_BILL_ID = "currentbillid";
    private static final String FIELD_KEY = "fieldkey";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Looks up the bill's entity object by number so its id can fill the "currentbill" field;
        // getSetting later reads that field's "number" back.
        DynamicObject one = QueryServiceHelper.queryOne("bos_entityobject", "id,number,name", new QFilter[]{
                new QFilter("number", "=", getEntityNumber())
        });
        getModel().setValue(CURRENT_BILL, one.get("id"));
        getModel().setValue(CURRENT_BILL_ID, "id");

        // Runtime form metadata is read to list the controls actually laid out on the bill's form.
        String id = MetadataDao.getIdByNumber(getEntityNumber(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);

        List<ControlAp<?>> items = formMeta.getItems();
        List<ComboItem> comboItems = new ArrayList<>(4);

        ComboEdit comboEdit = (ComboEdit) getView().getControl(FIELD_KEY);
        for (ControlAp<?> item : items) {
            // Only attachment panels become options; the label is the panel's name and the stored
            // value is its control key.
            if (item instanceof AttachmentPanelAp) {
                LocaleString name = item.getName();
                String key = item.getKey();
                ComboItem comboItem = new ComboItem(name, key);
                comboItems.add(comboItem);
            }
        }
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public String getSetting() {
        DynamicObject currentEntity = (DynamicObject) getModel().getValue(CURRENT_BILL);
        String currentEntityName = currentEntity.getString("number");
        String currentBillID = (String) getModel().getValue(CURRENT_BILL_ID);
        String fieldKey = (String) getModel().getValue(FIELD_KEY);
        // With function id F, bill number "b1", ID property "id" and panel key "p1", this yields
        // F('b1', id, 'p1'). The bill number and panel key are quoted, but the ID property is left
        // as a bare field reference.
        return String.format("%s('%s', %s, '%s')", getFuncId(), currentEntityName, currentBillID, fieldKey);
    }

    @Override
    public Boolean checkSetting(StringBuilder msgBuilder) {
        String currentBillID = (String) getModel().getValue(CURRENT_BILL_ID);
        // Both checks always run, so both messages can be appended together; the result is true
        // only when both values are present.
        boolean result = StringUtils.isNotBlank(currentBillID);
        if (!result) {
            String errMsg = ResManager.loadKDString("请填写本单“ID属性”。", "AttachmentsNumFuncFormPlugin_0", "ssc-task-formplugin", new Object[0]);
            msgBuilder.append(errMsg);
        }
        String fieldKey = (String) getModel().getValue(FIELD_KEY);
        boolean fieldKeyValid = StringUtils.isNotBlank(fieldKey);
        if (!fieldKeyValid) {
            String errMsg = ResManager.loadKDString("请选择附件。", "AttachmentsNumFuncFormPlugin_1", "ssc-task-formplugin", new Object[0]);
            msgBuilder.append(errMsg);
        }
        return result && fieldKeyValid;
    }
}
