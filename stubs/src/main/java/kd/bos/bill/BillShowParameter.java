// Stand-in for the host platform's class: how to show a bill form (a form show parameter for bills).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** The primary key of the bill to open. */
    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
