// Stand-in for the host platform's class: a bar series of a chart.
package kd.bos.form.chart;

public class BarSeries extends ChartItem {
    BarSeries(String what) {
        super(what);
    }

    public void setColor(String color) {
    }

    public void setBarWidth(String width) {
    }
}
