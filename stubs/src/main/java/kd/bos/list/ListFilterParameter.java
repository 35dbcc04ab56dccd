// Stand-in for the host platform's class: the filters a list is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The list's own filter; the list applies it with the others. */
    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }

    @Override
    public String toString() {
        return String.valueOf(qFilters);
    }
}
