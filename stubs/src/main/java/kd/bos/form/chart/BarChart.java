// Stand-in for the host platform's class: a bar chart.
package kd.bos.form.chart;

public class BarChart extends Chart {
    public BarSeries createSeries(String name) {
        return new BarSeries(getKey() + " series " + name);
    }

    public Axis createXAxis(String name, AxisType type) {
        return new Axis(getKey() + " x " + name);
    }

    public Axis createYAxis(String name, AxisType type) {
        return new Axis(getKey() + " y " + name);
    }
}
