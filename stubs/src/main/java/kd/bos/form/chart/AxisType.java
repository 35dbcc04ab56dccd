// Stand-in for the host platform's enum: the kinds of a chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
