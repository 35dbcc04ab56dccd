// Stand-in for the host platform's class: the work-calendar control (a year of days with their types); what it is set to show is recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.Trace;

public class WorkCalendar extends Control {
    private int year;
    private List<Map<String, String>> workDataList = new ArrayList<>();
    private String today;
    private List<String> dateList = new ArrayList<>();

    public void setYear(int year) {
        this.year = year;
    }

    public void setWorkDataList(List<Map<String, String>> workDataList) {
        this.workDataList = workDataList;
    }

    public void setToday(String today) {
        this.today = today;
    }

    /** Sends the year and its days to the client. */
    public void setData() {
        Trace.record("calendar " + getKey() + " " + year + ": " + Host.show(workDataList));
    }

    /** The days the user picked (a scenario names them in its click on the calendar). */
    public List<String> getDateList() {
        return dateList;
    }

    public void setDateList(List<String> dateList) {
        this.dateList = dateList;
    }
}
