/*
 * A mutable holder for one person's work-calendar details, filled only through setters, with no
 * checks on any value.
 */
package kd.ssc.task.formplugin.pojo;

/**
 * 工作日历的人员：用户ID、姓名、手机号、时区编码、当前是否在岗
 */
public class PersonInfo {
    /**
     * The ID is boxed, so it reads null until set, while workStatus is primitive and reads false
     * until set.
     */
    private Long uid;
    private String userName;
    private String phone;
    private String timeZoneNumber;
    private boolean workStatus;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTimeZoneNumber() {
        return timeZoneNumber;
    }

    public void setTimeZoneNumber(String timeZoneNumber) {
        this.timeZoneNumber = timeZoneNumber;
    }

    public boolean getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(boolean workStatus) {
        this.workStatus = workStatus;
    }
}
