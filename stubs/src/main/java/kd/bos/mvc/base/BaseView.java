// Stand-in for the host platform's class: the base of the views of forms and bills; its status is its show parameter's.
package kd.bos.mvc.base;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

public abstract class BaseView implements IFormView {
    public OperationStatus getStatus() {
        return getFormShowParameter().getStatus();
    }
}
