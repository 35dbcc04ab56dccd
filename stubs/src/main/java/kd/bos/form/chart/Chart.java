// Stand-in for the host platform's class: a chart control; what is drawn on it is recorded.
package kd.bos.form.chart;

import kd.bos.form.control.Control;
import standin.Trace;

public class Chart extends Control {
    public void clearData() {
    }

    public void setShowTooltip(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setLegendPropValue(String name, Object value) {
    }

    public void setMargin(Position position, String value) {
    }

    public void addTooltip(String name, Object value) {
    }

    public void refresh() {
        Trace.record("chart " + getKey() + " refresh");
    }
}
