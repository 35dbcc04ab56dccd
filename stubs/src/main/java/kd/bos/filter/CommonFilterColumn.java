// Stand-in for the host platform's class: a field of the common (quick) filter row of a list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean canRemove = true;
    private String defaultValue;

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName, List<Object> defaultValues) {
        super(fieldName, defaultValues);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
    }

    /** The default filter: {"FieldName": [field], "Value": default values}; empty when there are none. */
    public java.util.Map<String, List<Object>> getDefaultFilter() {
        java.util.Map<String, List<Object>> filter = new java.util.LinkedHashMap<>();
        if (getDefaultValues() != null && !getDefaultValues().isEmpty()) {
            filter.put("FieldName", new java.util.ArrayList<>(java.util.List.of(getFieldName())));
            filter.put("Value", new java.util.ArrayList<>(getDefaultValues()));
        }
        return filter;
    }

    private String defValue;
    private boolean mustInput;

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
