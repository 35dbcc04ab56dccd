// Stand-in for the host platform's enum: the sides of a chart.
package kd.bos.form.chart;

public enum Position {
    top, bottom, left, right
}
