// Stand-in for the host platform's class: a date range field (a start and an end date); keeps the latest date allowed.
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends FieldEdit {
    private Date maxDate;

    /**
     * This stub only stores the date; the platform's editor limits the dates offered.
     */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
