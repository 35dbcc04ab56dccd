package kd.ssc.task.function;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.func.AbstractFuncParamPlugIn;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 员工信用分值函数的参数设置
 */
public class CreditScoreFuncFormPlugin extends AbstractFuncParamPlugIn {
    private static final String EMPLOYEE = "employee";
    private static final String METADATA_BOS_USER = "bos_user";

    /**
     * Fills the "employee" combo with every base-data property of the bill that refers to
     * bos_user, searching the header and all of its entries.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        MainEntityType srcMainET = MetadataServiceHelper.getDataEntityType(getEntityNumber());
        // An unknown entity number returns early, leaving the combo without items.
        if (srcMainET == null) {
            return;
        }

        ComboEdit comboEdit = (ComboEdit) getView().getControl(EMPLOYEE);
        List<ComboItem> items = new ArrayList<>(4);

        Map<String, EntityType> allEntities = srcMainET.getAllEntities();
        for (EntityType entityType : allEntities.values()) {
            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp) property;
                    if (METADATA_BOS_USER.equals(prop.getBaseEntityId())) {
                        IDataEntityType parent = prop.getParent();
                        // A property with no parent is labelled by its own display name. Otherwise
                        // the label is prefixed with the parent's display name, e.g.
                        // "Entry.Applicant", while the stored value is always just the property
                        // name.
                        if (parent == null) {
                            ComboItem item = new ComboItem(prop.getDisplayName(), prop.getName());
                            items.add(item);
                        } else {
                            ComboItem item = new ComboItem(new LocaleString(parent.getDisplayName() + "." + prop.getDisplayName())
                                    , prop.getName());
                            items.add(item);
                        }
                    }
                }
            }
        }
        comboEdit.setComboItems(items);
    }

    @Override
    public Boolean checkSetting(StringBuilder msgBuilder) {
        String employee = (String) getModel().getValue(EMPLOYEE);
        if (StringUtils.isBlank(employee)) {
            msgBuilder.append(
                    ResManager.loadKDString("请选择员工。", "CreditScoreFuncFormPlugin_0",
                            "ssc-task-formplugin", new Object[0]));
            // A blank selection appends the message and fails the check, so getSetting never
            // builds an expression from an empty field.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public String getSetting() {
        String employee = (String) getModel().getValue(EMPLOYEE);
        // An employee property named "applier" with function id F gives F(applier.id), passing the
        // referenced user's id to the function.
        return String.format("%s(%s.id)", getFuncId(), employee);
    }
}
