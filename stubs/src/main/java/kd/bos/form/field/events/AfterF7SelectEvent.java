// Stand-in for the host platform's class: rows were picked in a base-data field's pick list.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection =
        new kd.bos.entity.datamodel.ListSelectedRowCollection();

    public AfterF7SelectEvent(Object source) {
        super(source);
    }

    /** The rows picked. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
