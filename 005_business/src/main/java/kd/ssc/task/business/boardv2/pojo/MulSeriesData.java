/*
 * One chart series: a name and its values in x-axis order. The no-argument constructor starts with
 * an empty growable list. The other constructor and setData use the list they are given, so
 * addData works only if that list accepts additions.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 图表的一个数据系列：名称与按横轴顺序的值。
 */
public class MulSeriesData {

    private String name;
    private List<Object> data;

    public MulSeriesData() {
        this.data = new ArrayList<>(8);
    }

    public MulSeriesData(String name, List<Object> data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    /**
     * 追加值：一次可追加多个（如表格行的各列）
     */
    public void addData(Object... values) {
        // Each argument becomes one value, so addData(a, b, c) appends three values in that order.
        data.addAll(Arrays.asList(values));
    }
}
