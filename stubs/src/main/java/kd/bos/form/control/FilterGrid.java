// Stand-in for the host platform's class: a grid of filter rows; the condition it is given is recorded.
package kd.bos.form.control;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import standin.Trace;

public class FilterGrid extends Control {
    private FilterCondition value;

    public void SetValue(FilterCondition condition) {
        this.value = condition;
        Trace.record("filterGrid " + getKey() + " = " + SerializationUtils.toJsonString(condition));
    }

    public FilterCondition getValue() {
        return value;
    }
}
