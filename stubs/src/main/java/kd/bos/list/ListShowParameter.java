// Stand-in for the host platform's class: how to show a list: its bill form, whether it is a lookup (F7), its filters and user options.
package kd.bos.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private String billTypeId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListUserOption listUserOption;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** A list's settings are its bill form's. */
    @Override
    public FormConfig getFormConfig() {
        return billFormId == null ? super.getFormConfig() : new FormConfig(billFormId);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }
}
