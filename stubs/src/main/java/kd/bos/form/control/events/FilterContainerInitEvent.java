// Stand-in for the host platform's class: the set-up of a list's filter panel with its common filter fields.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    private final List<FilterColumn> fastFilterColumns = new java.util.ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new java.util.ArrayList<>();

    /** The fields of the quick search (none here). */
    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    /** The fields of the filter schemes (none here). */
    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
