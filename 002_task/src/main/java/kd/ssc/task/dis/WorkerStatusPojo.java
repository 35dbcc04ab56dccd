/*
 * Holds one worker's state during task distribution. This covers identity (user, user group,
 * shared service center, timezone), ability value, current task count against its cap, day and
 * month counts against their limits, presence, and per-day and per-hour assignment counts with
 * matching ability-weighted sums. Apart from the constructors there is no logic: callers read and
 * update each value through its getter and setter. The setters store what they are given without
 * range checks, so keeping counts within their limits is up to the caller.
 */
package kd.ssc.task.dis;

import java.math.BigDecimal;

/**
 * <p>类描述: 人的工作状态bean </p><br>
 */
public class WorkerStatusPojo {

    /**
     * 每人的用户组分组
     */
    private Long userGroupId;
    /**
     * 人所在的共享中心。
     */
    private Long sscId;
    /**
     * 当前人的用户id
     */
    private Long userId;
    /**
     * 当前人的能力值
     */
    private BigDecimal abilityValue;
    /**
     * 当前人的现在的总的任务数
     */
    private int taskTotal = 0;
    /**
     * 当前人的最大任务数量
     */
    private int taskUpper;

    /**
     * 每天/每月的任务总数上限及已有任务数
     */
    private int taskTotalUpperOfDay = -1;
    /**
     * Tasks counted for the day, starting at zero and changed only through setTaskTotalOfDay.
     */
    private int taskTotalOfDay = 0;

    private int taskTotalOfMonth = 0;
    /**
     * Like the day limit, the month limit stays -1 unless a constructor argument or setter
     * supplies one.
     */
    private int taskTotalUpperOfMonth = -1;


    /**
     * 当前人是否出勤
     */
    private boolean isPresent;

    /**
     * 每个人处理任务的虚拟能力权重
     */
    private BigDecimal taskTotalOnAbility = new BigDecimal(0);

    /**
     * 审核员每天分配的任务数量
     */
    private int assignedTaskTotalOfDay = 0;

    /**
     * 审核员每天分配任务的总能值
     */
    private BigDecimal assignedTaskTotalOfDayOnAbility = new BigDecimal(0);

    /**
     * 审核员每小时分配的任务数
     */
    private Integer assignedTaskTotalOfHour = 0;

    /**
     * 审核员每小时分配任务的总能值
     */
    private BigDecimal assignedTaskTotalOfHourOnAbility = new BigDecimal(0);

    /**
     * 当前人的时区
     */
    private String timezoneNumber;

    /**
     * 构建一个工作状态携带器
     *
     * @param userId       用户id
     * @param abilityValue 能力值
     * @param taskUpper    任务数量上限
     */
    @Deprecated
    public WorkerStatusPojo(Long userId, BigDecimal abilityValue, int taskUpper, int taskTotalUpperOfDay,
            int taskTotalUpperOfMonth, Long userGroupId, Long sscId) {
        // Delegates with an empty timezone, so objects built this way match those built by the
        // full constructor with a null timezone.
        this(userId,abilityValue,taskUpper,taskTotalUpperOfDay,
                taskTotalUpperOfMonth,userGroupId,
                sscId,"");
    }

    /**
     * 构建一个工作状态携带器
     *
     * @param userId       用户id
     * @param abilityValue 能力值
     * @param taskUpper    任务数量上限
     */
    public WorkerStatusPojo(Long userId, BigDecimal abilityValue, int taskUpper, int taskTotalUpperOfDay,
            int taskTotalUpperOfMonth, Long userGroupId, Long sscId, String timezoneNumber) {
        // Counts, presence and the BigDecimal sums are not set here and keep their field defaults:
        // zero, false and BigDecimal zero.
        this.userId = userId;
        this.abilityValue = abilityValue;
        this.taskUpper = taskUpper;
        this.taskTotalUpperOfDay = taskTotalUpperOfDay;
        this.taskTotalUpperOfMonth = taskTotalUpperOfMonth;
        this.userGroupId = userGroupId;
        this.sscId = sscId;
        // A null timezone is stored as the empty string, so getTimezoneNumber returns null only
        // after the no-arg constructor or setTimezoneNumber(null).
        if (timezoneNumber == null) {
            timezoneNumber = "";
        }
        this.timezoneNumber = timezoneNumber;
    }

    /**
     * @return the abilityValue
     */
    public BigDecimal getAbilityValue() {
        // May be null when built by the no-arg constructor; the full constructors store the
        // argument as given.
        return abilityValue;
    }

    /**
     * @param abilityValue the abilityValue to set
     */
    public void setAbilityValue(BigDecimal abilityValue) {
        this.abilityValue = abilityValue;
    }

    /**
     * @return the taskTotal
     */
    public int getTaskTotal() {
        // Counted separately from the day and month totals; the class never updates one from
        // another.
        return taskTotal;
    }

    /**
     * @param taskTotal the taskTotal to set
     */
    public void setTaskTotal(int taskTotal) {
        this.taskTotal = taskTotal;
    }

    /**
     * @return the taskUpper
     */
    public int getTaskUpper() {
        // Per-worker task cap supplied by the full constructors; zero after the no-arg
        // constructor.
        return taskUpper;
    }

    /**
     * @param taskUpper the taskUpper to set
     */
    public void setTaskUpper(int taskUpper) {
        this.taskUpper = taskUpper;
    }

    /**
     * @return the isPresent
     */
    public boolean isPresent() {
        // False until setPresent(true); no constructor sets it.
        return isPresent;
    }

    /**
     * @param isPresent the isPresent to set
     */
    public void setPresent(boolean isPresent) {
        this.isPresent = isPresent;
    }

    /**
     * @return the taskTotalOnAbility
     */
    public BigDecimal getTaskTotalOnAbility() {
        // Starts as BigDecimal zero rather than null, so it can be added to straight after
        // construction.
        return taskTotalOnAbility;
    }

    /**
     * @param taskTotalOnAbility the taskTotalOnAbility to set
     */
    public void setTaskTotalOnAbility(BigDecimal taskTotalOnAbility) {
        this.taskTotalOnAbility = taskTotalOnAbility;
    }

    /**
     * @return the userId
     */
    public Long getUserId() {
        // Null after the no-arg constructor until setUserId is called.
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public int getTaskTotalUpperOfDay() {
        return taskTotalUpperOfDay;
    }

    public void setTaskTotalUpperOfDay(int taskTotalUpperOfDay) {
        this.taskTotalUpperOfDay = taskTotalUpperOfDay;
    }

    public int getTaskTotalOfDay() {
        return taskTotalOfDay;
    }

    public void setTaskTotalOfDay(int taskTotalOfDay) {
        this.taskTotalOfDay = taskTotalOfDay;
    }

    public int getTaskTotalOfMonth() {
        return taskTotalOfMonth;
    }

    public void setTaskTotalOfMonth(int taskTotalOfMonth) {
        this.taskTotalOfMonth = taskTotalOfMonth;
    }

    public int getTaskTotalUpperOfMonth() {
        return taskTotalUpperOfMonth;
    }

    public void setTaskTotalUpperOfMonth(int taskTotalUpperOfMonth) {
        this.taskTotalUpperOfMonth = taskTotalUpperOfMonth;
    }

    /**
     * @return the userGroupId
     */
    public Long getUserGroupId() {
        return userGroupId;
    }

    /**
     * @param userGroupId the userGroupId to set
     */
    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    /**
     * @return the sscId
     */
    public Long getSscId() {
        // The center id passed in; the class does not relate it to userGroupId.
        return sscId;
    }

    /**
     * @param sscId the sscId to set
     */
    public void setSscId(Long sscId) {
        this.sscId = sscId;
    }

    /**
     * Leaves userId, userGroupId, sscId, abilityValue and timezoneNumber null. The three
     * BigDecimal sums start at zero, the hour count at 0, and both limits stay -1.
     */
    public WorkerStatusPojo() {

    }

    /**
     * @return the assignedTaskTotalOfDay
     */
    public int getAssignedTaskTotalOfDay() {
        // A plain count held apart from taskTotalOfDay; nothing here links the two.
        return assignedTaskTotalOfDay;
    }

    /**
     * @param assignedTaskTotalOfDay the assignedTaskTotalOfDay to set
     */
    public void setAssignedTaskTotalOfDay(int assignedTaskTotalOfDay) {
        this.assignedTaskTotalOfDay = assignedTaskTotalOfDay;
    }

    /**
     * @return the assignedTaskTotalOfDayOnAbility
     */
    public BigDecimal getAssignedTaskTotalOfDayOnAbility() {
        // Starts at BigDecimal zero, like the hour sum below.
        return assignedTaskTotalOfDayOnAbility;
    }

    /**
     * @param assignedTaskTotalOfDayOnAbility the assignedTaskTotalOfDayOnAbility to set
     */
    public void setAssignedTaskTotalOfDayOnAbility(BigDecimal assignedTaskTotalOfDayOnAbility) {
        this.assignedTaskTotalOfDayOnAbility = assignedTaskTotalOfDayOnAbility;
    }

    /**
     * @return the assignedTaskTotalOfHour
     */
    public Integer getAssignedTaskTotalOfHour() {
        // A boxed Integer, unlike the day count, so the setter accepts null; it starts at 0.
        return assignedTaskTotalOfHour;
    }

    /**
     * @param assignedTaskTotalOfHour the assignedTaskTotalOfHour to set
     */
    public void setAssignedTaskTotalOfHour(Integer assignedTaskTotalOfHour) {
        this.assignedTaskTotalOfHour = assignedTaskTotalOfHour;
    }

    /**
     * @return the assignedTaskTotalOfHourOnAbility
     */
    public BigDecimal getAssignedTaskTotalOfHourOnAbility() {
        return assignedTaskTotalOfHourOnAbility;
    }

    /**
     * @param assignedTaskTotalOfHourOnAbility the assignedTaskTotalOfHourOnAbility to set
     */
    public void setAssignedTaskTotalOfHourOnAbility(BigDecimal assignedTaskTotalOfHourOnAbility) {
        this.assignedTaskTotalOfHourOnAbility = assignedTaskTotalOfHourOnAbility;
    }


    /**
     * Empty string after either full constructor when no timezone was given.
     */
    public String getTimezoneNumber() {
        return timezoneNumber;
    }

    /**
     * Stores the value as given, null included, without the empty-string mapping the constructor
     * applies.
     */
    public void setTimezoneNumber(String timezoneNumber) {
        this.timezoneNumber = timezoneNumber;
    }

    @Override
    public String toString() {
        // Prints every field as name=value except timezoneNumber.
        return "WorkerStatusPojo{" +
                "userGroupId=" + userGroupId +
                ", sscId=" + sscId +
                ", userId=" + userId +
                ", abilityValue=" + abilityValue +
                ", taskTotal=" + taskTotal +
                ", taskUpper=" + taskUpper +
                ", taskTotalUpperOfDay=" + taskTotalUpperOfDay +
                ", taskTotalOfDay=" + taskTotalOfDay +
                ", taskTotalOfMonth=" + taskTotalOfMonth +
                ", taskTotalUpperOfMonth=" + taskTotalUpperOfMonth +
                ", isPresent=" + isPresent +
                ", taskTotalOnAbility=" + taskTotalOnAbility +
                ", assignedTaskTotalOfDay=" + assignedTaskTotalOfDay +
                ", assignedTaskTotalOfDayOnAbility=" + assignedTaskTotalOfDayOnAbility +
                ", assignedTaskTotalOfHour=" + assignedTaskTotalOfHour +
                ", assignedTaskTotalOfHourOnAbility=" + assignedTaskTotalOfHourOnAbility +
                '}';
    }

}
