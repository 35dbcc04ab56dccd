// Stand-in for the host platform's class: the search click of a filter panel, with the values chosen by kind and the filters they make.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

public abstract class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    protected SearchClickEvent(Object source) {
        super(source);
    }

    public abstract Map<String, List<Object>> getCurrentCommonFilter();

    /** "customfilter": a {FieldName: [field], Value: [values]} map for each field chosen. */
    public abstract Map<String, List<Map<String, List<Object>>>> getFilterValues();

    /** The chosen values as filters. */
    public abstract FilterParameter getFilterParameter();
}
