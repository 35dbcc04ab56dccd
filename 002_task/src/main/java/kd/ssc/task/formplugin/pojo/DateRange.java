/*
 * Holds two dates set once in the constructor and has no setters. Neither null nor a start after
 * the end is checked.
 */
package kd.ssc.task.formplugin.pojo;

import java.util.Date;

/**
 * 日期范围 [startDate, endDate)
 */
public class DateRange {

    private Date startDate;

    private Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
