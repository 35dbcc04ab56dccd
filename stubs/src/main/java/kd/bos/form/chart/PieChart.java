// Stand-in for the host platform's class: a pie chart.
package kd.bos.form.chart;

public class PieChart extends Chart {
    public PieSeries createPieSeries(String name) {
        return new PieSeries(getKey() + " series " + name);
    }
}
