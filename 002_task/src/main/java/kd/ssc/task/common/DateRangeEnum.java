/*
 * Date-range choices for task counts, each mapped to the string code stored in daterange.
 */
package kd.ssc.task.common;

/**
 * 任务统计的日期范围：当天、本周、本月（task_counttask.daterange 的值）
 */
public enum DateRangeEnum {
    TODAY("1"),
    THISWEEK("2"),
    THISMONTH("3");

    private String value;

    DateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
