// Stand-in for the host platform's class: a button in the form's design metadata.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Object> {
    private boolean clickable = true;
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
