// Stand-in for the host platform's class: an axis of a chart.
package kd.bos.form.chart;

public class Axis extends ChartItem {
    Axis(String what) {
        super(what);
    }
}
