// Stand-in for the host platform's class: the base of open lists; a list may switch to another bill form.
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Trace;

public abstract class AbstractListView extends FormView implements IListView {

    /** The list shows the rows of another bill form from now on: recorded. */
    public void changeListView(String billFormId) {
        if (getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) getFormShowParameter()).setBillFormId(billFormId);
        }
        Trace.record("changeListView " + billFormId);
    }
}
