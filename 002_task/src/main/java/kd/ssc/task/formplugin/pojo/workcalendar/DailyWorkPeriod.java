/*
 * A mutable holder for one day's number and that day's list of work periods.
 */
package kd.ssc.task.formplugin.pojo.workcalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 某一天的工作期间：day 为月内日（载入后改为 yyyyMMdd），workPeriods 为当天的上下班区间，
 * 形如 [{"start": 900,"end": 1200}, {"start": 1330,"end": 1800}]（时分写作 HHmm 数字）
 */
public class DailyWorkPeriod {

    private int day;

    /**
     * Starts as an empty list sized for two periods. The setter replaces the list and may set it
     * to null.
     */
    private List<Map<String, Integer>> workPeriods = new ArrayList<>(2);

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public List<Map<String, Integer>> getWorkPeriods() {
        return workPeriods;
    }

    public void setWorkPeriods(List<Map<String, Integer>> workPeriods) {
        this.workPeriods = workPeriods;
    }
}
