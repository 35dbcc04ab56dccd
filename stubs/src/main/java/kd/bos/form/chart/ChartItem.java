// Stand-in for the host platform's class: a series or an axis of a chart; the data set on it is recorded.
package kd.bos.form.chart;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import standin.Trace;

public class ChartItem {
    private final String what;

    ChartItem(String what) {
        this.what = what;
    }

    public void setPropValue(String name, Object value) {
        if ("data".equals(name)) {
            Trace.record("chart " + what + " data " + JSON.toJSONString(value, SerializerFeature.MapSortField));
        }
    }

    public void addFuncPath(List<Object> path) {
    }
}
