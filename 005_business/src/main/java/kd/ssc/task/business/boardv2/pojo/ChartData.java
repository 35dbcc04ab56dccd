/*
 * Holds one chart: a title, x-axis labels, data series, an optional legend and an empty flag. A
 * chart with data starts from the default constructor and is filled by the set and add calls.
 * newEmpty marks a chart as having no data while still carrying whatever axis, series and legend
 * it is given.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 看板上一个图表的数据：标题、横轴与若干数据系列。
 */
public class ChartData {

    private String title;
    private List<String> xAxis = new ArrayList<>(8);
    private List<MulSeriesData> series = new ArrayList<>(4);
    /** 图例 */
    private List<String> legend;
    /** 没有数据的图表 */
    private boolean empty;

    /**
     * 没有数据的图表：只有标题，横轴、系列与图例可为空
     */
    public static ChartData newEmpty(String title, List<String> xAxis, List<MulSeriesData> series, List<String> legend) {
        ChartData chartData = new ChartData();
        chartData.setTitle(title);
        // A null axis or series keeps the fresh empty list, so those getters never return null.
        // The legend has no default and may stay null.
        if (xAxis != null) {
            chartData.setxAxis(xAxis);
        }
        if (series != null) {
            chartData.series = series;
        }
        chartData.legend = legend;
        chartData.empty = true;
        return chartData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getxAxis() {
        return xAxis;
    }

    public void setxAxis(List<String> xAxis) {
        this.xAxis = xAxis;
    }

    public void addxAxis(String x) {
        xAxis.add(x);
    }

    public List<MulSeriesData> getSeries() {
        return series;
    }

    public void addSeries(MulSeriesData seriesData) {
        series.add(seriesData);
    }

    public List<String> getLegend() {
        return legend;
    }

    public boolean isEmpty() {
        return empty;
    }
}
