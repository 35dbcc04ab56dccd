// Stand-in for the host platform's class: a base-data field's pick list is about to open; a listener may filter or cancel it.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        getCustomQFilters().add(filter);
    }

    /** Filters added to the pick list: those of its list filter parameter. */
    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return ((kd.bos.list.ListShowParameter) formShowParameter).getListFilterParameter().getQFilters();
    }
}
