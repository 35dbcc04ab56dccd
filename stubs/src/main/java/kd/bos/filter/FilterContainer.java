// Stand-in for the host platform's class: the filter panel control of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    /** Whether the panel's tabs are joined by OR; a listener decides it. */
    public void addQueryByOrListener(kd.bos.filter.events.QueryByOrListener listener) {
        addListener(listener);
    }
}
