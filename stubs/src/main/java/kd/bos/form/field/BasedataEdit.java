// Stand-in for the host platform's class: a base-data field, picked from a list (F7).
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        addListener(listener);
    }

    private java.util.List<kd.bos.orm.query.QFilter> qFilters = new java.util.ArrayList<>();

    /** Filters of the field's pick list. */
    public void setQFilters(java.util.List<kd.bos.orm.query.QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    public void addBeforeQuickAddNewListener(kd.bos.form.field.events.BeforeQuickAddNewListener listener) {
        addListener(listener);
    }

    public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener listener) {
        addListener(listener);
    }
}
