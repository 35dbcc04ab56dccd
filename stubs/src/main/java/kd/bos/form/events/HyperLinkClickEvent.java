// Stand-in for the host platform's class: a hyperlink cell of a list or grid was clicked (field and row).
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    private kd.bos.dataentity.entity.DynamicObject rowData;

    /** A report row's hyperlink: the row's data too. */
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, kd.bos.dataentity.entity.DynamicObject rowData) {
        this(source, fieldName, rowIndex);
        this.rowData = rowData;
    }

    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        return rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
