package kd.ssc.task.formplugin.pojo.workcalendar;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Message on queue kd.ssc.task.ssc_workcalendar_queue: recalculate the work calendar of these users
 * of a user group of a sharing center between two dates. The type tells the level that changed:
 * "ssc", "usergroup" or "user"; null dates mean no date range was given.
 */
public class WorkCalendarTaskMessage implements Serializable {

    /**
     * The message crosses a queue as a serialized object. Changing the fields changes its
     * serialized form, while serialVersionUID stays fixed at 1.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The sharing-center and group ids are strings, but the user ids are longs.
     */
    private String sscId;

    private String userGroupId;

    /**
     * The caller's list is kept, not copied.
     */
    private List<Long> userIds;

    private Date startDate;

    private Date endDate;

    private String type;

    public WorkCalendarTaskMessage(String sscId, String userGroupId, List<Long> userIds, Date startDate, Date endDate, String type) {
        this.sscId = sscId;
        this.userGroupId = userGroupId;
        this.userIds = userIds;
        this.startDate = startDate;
        this.endDate = endDate;
        this.type = type;
    }

    public String getSscId() {
        return sscId;
    }

    public String getUserGroupId() {
        return userGroupId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getType() {
        return type;
    }
}
