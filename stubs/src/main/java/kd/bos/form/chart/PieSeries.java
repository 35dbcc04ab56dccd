// Stand-in for the host platform's class: a pie series of a chart.
package kd.bos.form.chart;

public class PieSeries extends ChartItem {
    PieSeries(String what) {
        super(what);
    }

    public void setRadius(String... radius) {
    }
}
