/*
 * Computes, for shared-service tasks, the remaining working time, the paused and waiting time, and
 * an overdue state, then writes them to the live or history task tables. The calRemainingTime
 * entry points build a DataSet that joins each task with the timeliness and warning time of its
 * priority level. They pass that DataSet to a remaining-time service that a plugin can replace. A
 * second path turns DataSet rows into SimpleJob objects and per-job state-change lists
 * (parseJobData or parseCompletedJobData), and getReminderTimeMap turns those into
 * RemainingTimeInfo results. The updateToDB methods persist the results in batches of 500, and the
 * countExpiredJob variants use the same path without writing. Calendar utilities are cached per
 * service center in instanceMap for the lifetime of the object, so calls made later on the same
 * instance reuse calendars built for earlier calls.
 */
package kd.ssc.task.common.workcalendar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.service.overdue.IRemainingTimeService;
import kd.ssc.task.service.overdue.RemainingTimeServiceImpl;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;
import kd.ssc.task.workcalendar.pojo.SimpleJobStateTime;

import org.apache.commons.lang3.ArrayUtils;

public class CalRemainingTime {

    private static final Log logger = LogFactory.getLog(CalRemainingTime.class);

    /**
     * Reassigned to a new object for every job inside getReminderTimeMap and then stored in the
     * result map, so it only carries state within one pass of that loop.
     */
    private RemainingTimeInfo remainingTimeInfo = null;
    /**
     * Entity name of live tasks, used both for the task queries and for the service-center
     * start-date lookup.
     */
    private static final String T_TK_TASK = "task_task";
    /**
     * Keyed by service-center id and filled lazily in getReminderTimeMap, so each center's
     * calendar is built at most once per instance, with the start and end dates of the call that
     * first needed it.
     */
    private Map<Long,CalWorkDateUtil> instanceMap = new HashMap<>();

    public CalRemainingTime() {
    }

    /**
     * 重算指定任务的剩余时间
     *
     * @param jobIds
     */
    public void calRemainingTime(List<Long> jobIds,String callSource) {
        // The joined DataSet is closed by try-with-resources once the service has consumed it; the
        // map the service returns is not used here.
        try (DataSet dataset = getCalculateJob(jobIds,null);) {
            calRemainingTimeExt(dataset,false,callSource,null);
        }
    }

    /**
     * 计算质检任务剩余时间的方法，跟普通任务一样，调用RemainingTimeServiceImpl的实现类即可，差异是获取任务的方法不同，质检任务需要关联质检库表来拿到质检规则的（是否智能分配、时效、提醒时间）
     *
     * @param jobIds
     */
    public void calRemainTimeOfQuaCheckTask(List<Long> jobIds) {
        // For quality tasks the rows carry issmart and the smart timeliness columns, and call
        // source "1" is passed as a fixed value.
        DataSet quaCheckJobData = getCalculateQuaCheckJob(jobIds);
        if (quaCheckJobData != null) {
            calRemainingTimeExt(quaCheckJobData, true, "1",null);
            quaCheckJobData.close();
        }
    }

    /**
     * Same job query as calRemainingTime but with call source "3"; the result map is discarded.
     */
    public void calCompletedTimeOfTaskApprove(List<Long> jobIds) {
        try (DataSet dataset = getCalculateJob(jobIds,null);) {
            calRemainingTimeExt(dataset,false,"3",null);
        }
    }


    /**
     * Call source "4"; here the merged result map is handed back to the caller instead of being
     * dropped.
     */
    public Map<Long, RemainingTimeInfo> calCompletedTimeNoDB(List<Long> jobIds) {
        try (DataSet dataset = getCalculateJob(jobIds,null);) {
            return calRemainingTimeExt(dataset,false,"4",null);
        }
    }

    /**
     * 获取任务的数据，实例化后返回
     *
     * @param jobIds
     * @param qFilter
     * @return
     */
    private DataSet getCalculateJob(List<Long> jobIds, List<QFilter> qFilter) {
        //查询条件
        if (qFilter == null) {
            // When the caller passes its own filter list, the id filter below is appended to that
            // same list object.
            qFilter = new ArrayList<>();
        }
        // A null jobIds adds no id restriction, so only the caller's filters (possibly none) limit
        // the task rows.
        if (jobIds != null) {
            qFilter.add(new QFilter("id", "in", jobIds));
        }
        //查询业务字段
        //查询任务单优先级、时效、提醒时间
        ORM orm = ORM.create();
        // One row per priority entry of the task bill configuration, giving that priority's
        // timeliness and warning time; the query has no filter and reads every bill.
        String taskBillSelectField = "id,entryentitylevel.priority priority,entryentitylevel.timeliness timeliness,entryentitylevel.warningtime warntime";
        DataSet taskBillSet = orm.queryDataSet("ssc.getCreateRule", "task_taskbill_child", taskBillSelectField, null);
        String taskSelectField = "id,receivetime,tasklevelid.id,tasktypeid.id,sscid,billtype.entryentity.tasktype childtasktype,billtype.entryentity.childpkid childpkid,firstreceivetime";
        // Keeps only the bill-type entry rows whose task type equals the task's own type, so
        // childpkid points to the bill that configures this kind of task.
        DataSet taskSet = orm.queryDataSet("ssc.getCalculateJob", T_TK_TASK, taskSelectField, qFilter.toArray(new QFilter[0])).filter("tasktypeid.id = childtasktype");
        // After joining on the bill id, only the entry whose priority equals the task's level is
        // kept; for example a task at level L2 whose bill lists L1, L2 and L3 keeps just the L2
        // row with its timeliness and warntime.
        DataSet taskSetJoinTaskBillSet = taskSet.join(taskBillSet).on("childpkid", "id")
                .select(new String[]{"id", "receivetime", "tasklevelid.id", "sscid", "firstreceivetime"}, new String[]{"priority", "timeliness", "warntime"})
                .finish()
                .filter("tasklevelid.id = priority");
        // Column names here (timeliness, warntime, sscid, firstreceivetime) are the ones
        // parseJobData reads.
        return taskSetJoinTaskBillSet;
    }

    /**
     * 质检任务跟普通任务不同的是，时效和预警时间取自关联质检库的检查方案
     *
     * @param jobIds
     * @return
     */
    private DataSet getCalculateQuaCheckJob(List<Long> jobIds) {
        List<QFilter> qFilter = new ArrayList<>();
        // The quality-task type filter is added only together with the id filter; with null jobIds
        // the query has no conditions at all.
        if (jobIds != null) {
            qFilter.add(new QFilter("id", "in", jobIds));
            qFilter.add(new QFilter("tasktypeid.qualityjudge", "=", TaskPropertyEnum.QUACHECKTASK.getValue()));
        }
        //查询字段
        // 任务单(质检)关联质检库中的检查方案(timeliness规则时效，warningtime预警时间) smartcheckscheme(taskduration智能规则时效，warningtime智能预警时间)
        String algoKey = "RemainingTimeCalculateImpl.getCalculateQualityJob()";
        // Both the normal and the smart check-scheme values are aliased so parseJobData can switch
        // to smarttimeliness and smartwarntime when issmart is true.
        String selectFields = "id,receivetime,sscid,qualitysamplelibrary.issmart issmart,qualitysamplelibrary.checkscheme.taskduration as timeliness,qualitysamplelibrary.checkscheme.warningtime warntime,qualitysamplelibrary.smartcheckscheme.taskduration as smarttimeliness,qualitysamplelibrary.smartcheckscheme.warningtime smartwarntime";
        DataSet taskData = QueryServiceHelper.queryDataSet(algoKey, T_TK_TASK, selectFields, qFilter.toArray(new QFilter[qFilter.size()]), null);
        // Appends a changetime column holding nulls to the queried rows.
        return taskData.addNullField("changetime");
    }



    /**
     * 调用剩余时间服务（可被插件替换）计算剩余时间
     */
    public Map<Long, RemainingTimeInfo> calRemainingTimeExt(DataSet taskData, boolean isQuality, String callSource,Map<String,Object> paramMap) {
        // The default implementation is wrapped in a proxy keyed by this method's qualified name,
        // and the calculation goes through callReplaceIfPresent on that proxy.
        IRemainingTimeService remainingTimeService = new RemainingTimeServiceImpl();
        PluginProxy<IRemainingTimeService> pluginProxy = PluginProxy.create(remainingTimeService, IRemainingTimeService.class, "kd.ssc.task.common.workcalendar.CalRemainingTime.calRemainingTimeExt");
        Map<Long, RemainingTimeInfo> remainingTimeInfoMap = new HashMap<>(8);
        // The proxy yields a list of result maps rather than a single map, so they are merged
        // below.
        List<Map<Long, RemainingTimeInfo>> remainingTimeInfoMapList = pluginProxy.callReplaceIfPresent(service -> service.calRemainingTime(taskData, isQuality, callSource, paramMap));
        // A null or empty list, or null or empty maps inside it, leave the result empty; when two
        // maps hold the same job id, the later map's entry wins through putAll.
        if (CollectionUtils.isNotEmpty(remainingTimeInfoMapList)) {
            for (Map<Long, RemainingTimeInfo> map : remainingTimeInfoMapList) {
                if (map != null && map.size() > 0) {
                    remainingTimeInfoMap.putAll(map);
                }
            }
        }
        return remainingTimeInfoMap;
    }

    /**
     * 取得所有任务的剩余时间
     *
     * @param jobId_simpleJob                    任务id、简单任务对应关系表
     * @param jobId_simpleJobStateChangeList     任务id、任务状态变更时间记录List对应关系表
     * @return 所有任务的提醒时间及状态
     */
    public Map<Long, RemainingTimeInfo> getReminderTimeMap(Map<Long, SimpleJob> jobId_simpleJob,
                                                              Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList) {
        Map<Long, RemainingTimeInfo> jobId_reminderTime = new HashMap<>(16);
        // Null or empty input returns an empty, mutable map without touching the calendars.
        if (jobId_simpleJob == null || jobId_simpleJob.isEmpty()) {
            return jobId_reminderTime;
        }
        Collection<SimpleJob> values = jobId_simpleJob.values();
        // One end date is shared by all calendars: the current time if any job is unfinished,
        // otherwise the latest completion time. For example, completions at 10:00 and 15:00 give
        // 15:00, and one open job gives now. orElseGet is only reached on an empty stream, which
        // the earlier guard already excludes.
        Date calWorkDateUtilEndTime = values.isEmpty() || values.stream().anyMatch(p -> p.getCompleteTime() == null) ? new Date() :
                values.stream().max(Comparator.comparing(SimpleJob::getCompleteTime)).map(SimpleJob::getCompleteTime).orElseGet(() -> new Timestamp(System.currentTimeMillis()));
        //取任务的工作时间，默认的应该是ssc业务应用场景的工作日历Id
        //同一服务中心共用一个工作日历实例，结束时间取所有任务中最晚的完成时间，有未完成任务时取当前时间
        for (Map.Entry<Long, SimpleJob> entry : jobId_simpleJob.entrySet()) {
            remainingTimeInfo = new RemainingTimeInfo();
            long jobId = entry.getKey();
            SimpleJob simpleJob = entry.getValue();
            // May be null when the job has no recorded state changes; getStateChangeCostExt
            // returns null for that and the costs then count as zero.
            List<SimpleJobStateTime> simpleJobStateTimes = jobId_simpleJobStateChangeList.get(jobId);
            // Unfinished jobs are measured up to now, completed ones up to their completion time.
            Date endDate = simpleJob.getCompleteTime() == null ? new Date() : simpleJob.getCompleteTime();
            CalWorkDateUtil util = null;
            try {
                util = instanceMap.get(simpleJob.getShareCenterId());
                if (util == null) {
                    // The calendar starts at the earliest receive time among that center's
                    // processing tasks, and the start date may be null when there are none.
                    Date startDate = getStartDateOfSSC(simpleJob.getShareCenterId());
                    util = CalWorkDateUtil.getInstance(simpleJob.getShareCenterId(),startDate, calWorkDateUtilEndTime, "ssc");
                    instanceMap.put(simpleJob.getShareCenterId(),util);
                }
            } catch (Exception e) {
                // The failure is only logged and nothing is cached, so the next job of the same
                // center tries to build the calendar again.
                logger.error("初始化共享中心出错！任务ID" + jobId + "==错误信息：" + Arrays.toString(e.getStackTrace()));
            }
            if (util == null) {
                // A job whose calendar could not be built gets no entry in the result map.
                continue;
            }
            try {
                BigDecimal taskDuration = simpleJob.getTaskduration();
                if (taskDuration == null) {
                    // Jobs without a timeliness value are skipped and get no result entry.
                    continue;
                }
                // Converts the timeliness into minutes, the unit of calWorkTime; the long cast
                // drops part-minutes, so 2.505 becomes 150.
                long limitTime = (long) (taskDuration.doubleValue() * 60);
                // Working minutes on the center's calendar between the receive time and the end
                // date.
                long costTime_rec = util.calWorkTime(simpleJob, simpleJob.getReceiveTime(), endDate);
                //通过任务状态变化列表计算暂停等待时间
                long[] stateChangeCostExt = getStateChangeCostExt(simpleJob, simpleJobStateTimes, util);
                //接单时间之前的状态变化不计入stateChangeCost，但计入allStateChangeCost
                long stateChangeCost, allStateChangeCost;
                if (stateChangeCostExt == null) {
                    stateChangeCost = 0;
                    allStateChangeCost = 0;
                } else {
                    stateChangeCost = stateChangeCostExt[0];
                    allStateChangeCost = stateChangeCostExt[1];
                }
                // Only pauses after the receive time are subtracted, because the measured span
                // starts at the receive time.
                long allCostTime = costTime_rec - stateChangeCost;
                //有可能由于计算带来的误差，使得计算结果小于1，在这里做一个init，如果小于1，则置为1分钟，实际上绝大多数不会发生，此处作为健壮性处理
                if (allCostTime < 1) {
                    allCostTime = 1;
                }
                // Worked example: 8 h timeliness gives 480 min. With 500 worked minutes and 30
                // paused, the cost is 470, so the remaining time is 10 min, stored as 0.17 h. Cost
                // work time is then 8 − 0.17 = 7.83. An overrun such as 540 worked minutes gives
                // −60, stored as −1.00.
                long remainTime = limitTime - allCostTime;
                remainingTimeInfo.setReminderTime(new BigDecimal(remainTime).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP));
                // Pause-wait time uses the total that includes state changes before the receive
                // time, converted to hours with two decimals.
                remainingTimeInfo.setPauseWaitTimes(new BigDecimal(allStateChangeCost).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP));
                remainingTimeInfo.setCostWorkTime(taskDuration.subtract(remainingTimeInfo.getReminderTime()));

                // firstreceivetime
                Timestamp firstreceiveTime = simpleJob.getFirstreceiveTime();
                if (firstreceiveTime != null) {
                    // The first-receive span may start before the current receive time, so every
                    // pause is subtracted here; the result is clamped to at least 1 minute just
                    // like the main cost.
                    long costTime_firstRec = util.calWorkTime(simpleJob, firstreceiveTime, endDate);
                    long firstAllCostTime = costTime_firstRec - allStateChangeCost;
                    if (firstAllCostTime < 1) {
                        firstAllCostTime = 1;
                    }
                    remainingTimeInfo.setFirstCostWorkTime(new BigDecimal(firstAllCostTime).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP));
                }

                //判断状态是否提醒
                //2:已超时  1：在进行中  3：预警
                BigDecimal tipLimit = simpleJob.getTipLimit();
                BigDecimal remainTime2 = remainingTimeInfo.getReminderTime();
                String expireState;
                //remainTime2<=0则置为已超时
                if (remainTime2.compareTo(new BigDecimal("0")) <= 0) {
                    expireState = "2";
                } else if ((tipLimit != null) && (remainTime2.compareTo(tipLimit) < 0)) {
                    expireState = "3";
                } else {
                    expireState = "1";
                }
                remainingTimeInfo.setExpireState(expireState);
            } catch (Exception e) {
                // Any failure while computing leaves the job out of the result map; the
                // half-filled info object is dropped.
                logger.error("任务:" + jobId + "计算剩余时间时出错==错误信息：" + e.getCause(), e);
                continue;
            }
            // Reached only when every step above succeeded for this job.
            jobId_reminderTime.put(jobId, remainingTimeInfo);
        }
        return jobId_reminderTime;
    }


    /**
     * 取优先级变更时间之后的状态变更记录
     * @param listSimpleJobStateTime
     * @param priChangeTime
     * @return
     */
    private List<SimpleJobStateTime> getJobStateAfterPriChange(List<SimpleJobStateTime> listSimpleJobStateTime, Timestamp priChangeTime) {
        List<SimpleJobStateTime> list = new ArrayList<>(10);
        listSimpleJobStateTime.forEach(jobState -> {
            // Strictly after: a record whose change time equals priChangeTime is not kept.
            if (jobState.getChangeTime().after(priChangeTime)) {
                list.add(jobState);
            }
        });
        return list;
    }


    /**
     * 按服务中心取处理中任务的最早接单时间，作日历实现类的起始时间参数
     * @param sscId
     * @return
     */
    private Date getStartDateOfSSC(Long sscId) {
        Date startDate = null;
        // Looks for processing-pool tasks of the center that have a receive time, orders them by
        // receive time ascending and reads one row, which gives the earliest receive time. The
        // result is null when the center has no such task.
        QFilter filter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        filter.and(new QFilter("sscid", "=", sscId));
        filter.and(QFilter.isNotNull("receivetime"));
        DynamicObjectCollection list = QueryServiceHelper.query(T_TK_TASK, "id,receivetime", new QFilter[]{filter},
                "receivetime", 1);
        if (!list.isEmpty()) {
            startDate = list.get(0).getDate("receivetime");
        }
        return startDate;
    }

    /**
     * 根据任务状态变更的记录 算出总的暂停等待的时间
     *
     * @param simpleJob                  任务
     * @param listSimpleJobStateTime     随着时间的状态变更记录List
     * @param util                       日历工作类实例
     * @return 总的暂停等待时间
     */
    private long getStateChangeCost(SimpleJob simpleJob, List<SimpleJobStateTime> listSimpleJobStateTime,
                                    CalWorkDateUtil util) {
        // No records means no paused time.
        if (listSimpleJobStateTime == null || listSimpleJobStateTime.isEmpty()) {
            return 0;
        }
        //首先按照变化时间的大小进行升序排序
        listSimpleJobStateTime.sort(Comparator.comparing(SimpleJobStateTime :: getChangeTime));
        long stateChangeCost = 0;
        int len = listSimpleJobStateTime.size();
        // Each adjacent pair of records is one interval; getOneCost decides whether that interval
        // counts as paused time.
        for (int i = 0; i < len - 1; i++) {
            stateChangeCost += getOneCost(simpleJob,listSimpleJobStateTime.get(i), listSimpleJobStateTime.get(i + 1), util);
        }
        //最后一条记录的新状态是暂停类或重扫的，需要算到当前时间
        SimpleJobStateTime simpleJobState = listSimpleJobStateTime.get(listSimpleJobStateTime.size() - 1);
        String newJobState = simpleJobState.getNewJobState();
        // A trailing pause or rescan state is still open, so its time runs up to now, even for a
        // completed task.
        if (TaskStateEnum.PAUSE.getValue().equals(newJobState) ||
                TaskStateEnum.PAUSE_CHECKING.getValue().equals(newJobState) ||
                TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(newJobState) ||
                TaskStateEnum.PAUSE_REVIEW.getValue().equals(newJobState) ||
                TaskStateEnum.RESCAN.getValue().equals(newJobState)) {
            stateChangeCost += util.calWorkTime(simpleJob, simpleJobState.getChangeTime(), new Date(System.currentTimeMillis()));
        }
        return stateChangeCost;
    }

    /**
     * 根据任务状态变更的记录 算出总的暂停等待的时间，分别按是否忽略接单时间统计
     * @param simpleJob
     * @param listSimpleJobStateTime
     * @param util
     * @return long[0]: 在接单时间之后的等待耗时 long[1]：忽略接单时间而计算出来的所有状态变化耗时；无记录时返回null
     */
    private long[] getStateChangeCostExt(SimpleJob simpleJob, List<SimpleJobStateTime> listSimpleJobStateTime,
                                    CalWorkDateUtil util) {
        // Returns null rather than two zeros; getReminderTimeMap treats null as zero for both
        // totals.
        if (listSimpleJobStateTime == null || listSimpleJobStateTime.isEmpty()) {
            return null;
        }
        //先取任务的接单时间
        Timestamp receiveTime = simpleJob.getReceiveTime();
        //首先按照变化时间的大小进行升序排序
        listSimpleJobStateTime.sort(Comparator.comparing(SimpleJobStateTime :: getChangeTime));
        long stateChangeCost = 0;
        long allStateChangeCost = 0;
        int len = listSimpleJobStateTime.size();
        for (int i = 0; i < len - 1; i++) {
            SimpleJobStateTime curStateTime = listSimpleJobStateTime.get(i);
            long curCost = getOneCost(simpleJob,curStateTime, listSimpleJobStateTime.get(i + 1), util);
            allStateChangeCost += curCost;
            //判断是否在接单时间之前
            Timestamp changeTime = curStateTime.getChangeTime();
            // An interval is assigned by its starting record. For example, with receive time
            // 09:00, pauses from 08:00 to 08:30 (30 min) and from 10:00 to 10:20 (20 min) give
            // [20, 50].
            if (receiveTime.getTime() <= changeTime.getTime()) {
                stateChangeCost += curCost;
            }
        }
        //最后一条记录的新状态是暂停类或重扫的，需要算到当前时间
        SimpleJobStateTime simpleJobState = listSimpleJobStateTime.get(listSimpleJobStateTime.size() - 1);
        String newJobState = simpleJobState.getNewJobState();
        if (TaskStateEnum.PAUSE.getValue().equals(newJobState) ||
                TaskStateEnum.PAUSE_CHECKING.getValue().equals(newJobState) ||
                TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(newJobState) ||
                TaskStateEnum.PAUSE_REVIEW.getValue().equals(newJobState) ||
                TaskStateEnum.RESCAN.getValue().equals(newJobState)) {
            // An open trailing pause is added to both totals, measured up to the current time.
            long lastCost = util.calWorkTime(simpleJob, simpleJobState.getChangeTime(), new Date(System.currentTimeMillis()));
            stateChangeCost += lastCost;
            allStateChangeCost+=lastCost;
        }
        return new long[]{stateChangeCost, allStateChangeCost};
    }

    /**
     * 按照逻辑判断出花费的时间
     */
    private long getOneCost(SimpleJob simpleJob,SimpleJobStateTime stateObj, SimpleJobStateTime nextStateObj, CalWorkDateUtil util) {
        // Compares the transition of the first record with the transition of the next one. Time is
        // counted only for the nine listed patterns, each of which enters a pause or rescan and
        // then leaves or continues it; any other combination gives 0. For example,
        // TO_BE_AUDIT→PAUSE at 10:00 followed by PAUSE→TO_BE_AUDIT at 11:00 counts the working
        // minutes between 10:00 and 11:00.
        long costTime = 0;
        String oldState = stateObj.getOldJobState();
        String newState = stateObj.getNewJobState();
        String oldNextState = nextStateObj.getOldJobState();
        String newNextState = nextStateObj.getNewJobState();

        //以下这些状态的组合需要计算时间差：
        // 待审核->暂停，暂停->待审核
        // 请重提图片->暂停，暂停->请重提图片
        // 待审核->重扫，重扫->待审核
        // 待审核->重扫，重扫->请重提图片
        // 请重提图片->重扫，重扫->请重提图片
        // 暂停->暂停，暂停->待审核
        // 重扫->重扫，重扫->待审核
        // 重扫->重扫，重扫->请重提图片
        // 待审核->暂停，暂停->暂停
        boolean condition1 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState) && TaskStateEnum.PAUSE.getValue().equals(newState) && TaskStateEnum.PAUSE.getValue().equals(oldNextState) && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition2 = TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(oldState) && TaskStateEnum.PAUSE.getValue().equals(newState) && TaskStateEnum.PAUSE.getValue().equals(oldNextState) && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        boolean condition3 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState) && TaskStateEnum.RESCAN.getValue().equals(newState) && TaskStateEnum.RESCAN.getValue().equals(oldNextState) && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition4 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState) && TaskStateEnum.RESCAN.getValue().equals(newState) && TaskStateEnum.RESCAN.getValue().equals(oldNextState) && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        boolean condition5 = TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(oldState) && TaskStateEnum.RESCAN.getValue().equals(newState) && TaskStateEnum.RESCAN.getValue().equals(oldNextState) && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        boolean condition6 = TaskStateEnum.PAUSE.getValue().equals(oldState) && TaskStateEnum.PAUSE.getValue().equals(newState) && TaskStateEnum.PAUSE.getValue().equals(oldNextState) && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition7 = TaskStateEnum.RESCAN.getValue().equals(oldState) && TaskStateEnum.RESCAN.getValue().equals(newState) && TaskStateEnum.RESCAN.getValue().equals(oldNextState) && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition8 = TaskStateEnum.RESCAN.getValue().equals(oldState) && TaskStateEnum.RESCAN.getValue().equals(newState) && TaskStateEnum.RESCAN.getValue().equals(oldNextState) && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        boolean condition9 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState) && TaskStateEnum.PAUSE.getValue().equals(newState) && TaskStateEnum.PAUSE.getValue().equals(oldNextState) && TaskStateEnum.PAUSE.getValue().equals(newNextState);
        if (condition1 || condition2 || condition3 || condition4 || condition5 || condition6 || condition7 || condition8 || condition9) {
            costTime = util.calWorkTime(simpleJob,stateObj.getChangeTime(), nextStateObj.getChangeTime());
        }
        return costTime;
    }

    /**
     * Expects a non-null map and writes the rest time, expire state and pause wait time of live
     * tasks.
     */
    public void updateToDB(Map<Long, RemainingTimeInfo> remainingTime) {

        if (remainingTime.isEmpty()) {
            return;
        }
        String sql = "update t_tk_task set FRestTime=?,FExpireState=?,FPauseWaitTime=? where fid=?";
        List<Object[]> params = new ArrayList<>(10);
        remainingTime.entrySet().forEach(entry -> {
            long jobId = entry.getKey();
            RemainingTimeInfo remainingTimeInfo = entry.getValue();
            params.add(new Object[]{remainingTimeInfo.getReminderTime(), remainingTimeInfo.getExpireState(),remainingTimeInfo.getPauseWaitTimes(),jobId});
            // Flushes on every 500th row, so 1234 entries run as 500, 500 and a tail of 234 rows.
            if (params.size() % 500 == 0) {
                // 分批提交，每批提交指定记录数
                try (TXHandle h1 = TX.requiresNew()) {
                    try {
                        DB.executeBatch(DBRoute.of("ssc"), sql, params);
                    } catch (final Throwable e) {
                        // The error is neither logged nor rethrown, and later batches are still
                        // attempted.
                        h1.markRollback();
                    }
                }
                // The list is cleared whatever the batch outcome, so failed rows are not retried.
                params.clear();
            }
        });

        if (params.size() > 0) {
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DB.executeBatch(DBRoute.of("ssc"), sql, params);
                } catch (final Throwable e) {
                    h.markRollback();
                }
            }
        }
    }

    /**
     * Fills the two maps supplied by the caller: one SimpleJob per row, then the state-change
     * records of those jobs. The DataSet is consumed by forEach.
     */
    public void parseJobData(Map<Long, SimpleJob> jobId_simpleJob, Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList, DataSet jobData, boolean isQuality) {
        //任务的ID为写入消息用
        List<Long> idList = new ArrayList<>(10);
        RowMeta rowMeta = jobData.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        jobData.forEach(jobRow -> {
            long jobId = jobRow.getLong("id");
            Timestamp receiveTime1 = jobRow.getTimestamp("receivetime");
            Timestamp firstreceivetime = null;
            BigDecimal taskduration = jobRow.getBigDecimal("timeliness");
            BigDecimal tipLimit = jobRow.getBigDecimal("warntime");
            //质检任务需要判断是否智能分配，如果是智能分配的用智能时效和智能提醒时间
            if (isQuality) {
                // Smart-allocated quality tasks use the smart-scheme timeliness and warning time
                // instead of the normal ones.
                if (jobRow.getBoolean("issmart")) {
                    taskduration = jobRow.getBigDecimal("smarttimeliness");
                    tipLimit = jobRow.getBigDecimal("smartwarntime");
                }
            }
            // processing task job
            if (!isQuality) {
                // The column is checked first because the quality-task query does not select
                // firstreceivetime.
                if (ArrayUtils.contains(fieldNames, "firstreceivetime")) {
                    firstreceivetime = jobRow.getTimestamp("firstreceivetime"); // maybe null
                }
            }
            long sscId = jobRow.getLong("sscid");
            // A duplicate id overwrites the earlier SimpleJob, while idList keeps both entries, so
            // the logged count can exceed the map size.
            jobId_simpleJob.put(jobId, new SimpleJob(receiveTime1, tipLimit, taskduration, sscId, firstreceivetime));
            idList.add(jobId);
        });
        // With no task rows the state-change query is skipped.
        if (jobId_simpleJob.isEmpty()) {
            return;
        }
        logger.info("任务数：" + idList.size());
        //查询所有的状态变更记录
        DynamicObjectCollection jobStatusChangeData = getJobStatusChangeData(idList);
        //当前处理的任务
        SimpleJob simpleJob = null;
        //任务状态变更list
        for (DynamicObject row : jobStatusChangeData) {
            Long job_id = row.getLong("jobid");
            //如果任务ID相同的，继续变更相同的Job
            List<SimpleJobStateTime> list = jobId_simpleJobStateChangeList.get(job_id);
            if (list == null) {
                simpleJob = jobId_simpleJob.get(job_id);
                list = new ArrayList<>();
                jobId_simpleJobStateChangeList.put(job_id, list);
            }
            if (simpleJob != null) {
                Timestamp receiveTime = simpleJob.getReceiveTime();
                //接单时间或状态变更时间为空的不插入到列表中
                Date stateChangeTime = row.getDate("changetime");
                // Records lacking a receive or change time are dropped, so a job without a receive
                // time ends up with an empty list.
                if (receiveTime == null || stateChangeTime == null) {
                    continue;
                }
                String oldStatus = row.getString("oldjobstate");
                String newStatus = row.getString("newjobstate");
                list.add(new SimpleJobStateTime(new Timestamp(stateChangeTime.getTime()), oldStatus, newStatus));
            }

        }
    }

    /**
     * Same as parseJobData but for history tasks: the SimpleJob also gets the completion time, so
     * getReminderTimeMap measures each job up to its completion instead of to now.
     */
    public void parseCompletedJobData(Map<Long, SimpleJob> jobId_simpleJob, Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList, DataSet jobData) {
        //任务的ID为写入消息用
        List<Long> idList = new ArrayList<>(10);
        jobData.forEach(jobRow -> {
            long jobId = jobRow.getLong("id");
            Timestamp receiveTime1 = jobRow.getTimestamp("receivetime");
            Timestamp completeTime = jobRow.getTimestamp("completetime");
            Timestamp firstreceivetime = jobRow.getTimestamp("firstreceivetime");
            BigDecimal taskduration = jobRow.getBigDecimal("timeliness");
            BigDecimal tipLimit = jobRow.getBigDecimal("warntime");

            long sscId = jobRow.getLong("sscid");
            jobId_simpleJob.put(jobId, new SimpleJob(receiveTime1, completeTime, tipLimit, taskduration, sscId, firstreceivetime));
            idList.add(jobId);
        });
        if (jobId_simpleJob.isEmpty()) {
            return;
        }
        logger.info("历史任务数：" + idList.size());
        //查询所有的状态变更记录
        QFilter f1 = new QFilter("jobid", "in", idList);
        // Records whose operation is "26" are excluded, the same filter getJobStatusChangeData
        // uses.
        QFilter f2 = new QFilter("operation", "!=", "26");

        // Reads the history state-change entity, ordered by jobid and changetime, which the
        // grouping loop below depends on.
        DynamicObjectCollection hisStateChangeData = QueryServiceHelper.query("ssc.getHisStateChangeData","task_statechangehis",
                "jobid,oldjobstate,newjobstate,changetime",new QFilter[]{f1, f2},"jobid,changetime");
        //当前处理的任务
        SimpleJob simpleJob = null;
        //任务状态变更list
        for (DynamicObject row : hisStateChangeData) {
            Long job_id = row.getLong("jobid");
            //如果任务ID相同的，继续变更相同的Job
            List<SimpleJobStateTime> list = jobId_simpleJobStateChangeList.get(job_id);
            if (list == null) {
                simpleJob = jobId_simpleJob.get(job_id);
                list = new ArrayList<>();
                jobId_simpleJobStateChangeList.put(job_id, list);
            }
            if (simpleJob != null) {
                Timestamp receiveTime = simpleJob.getReceiveTime();
                //如果有状态变更时间小于接单时间的不要插入到列表中
                Date stateChangeTime = row.getDate("changetime");
                // Only changes at or after the receive time are kept, so both totals from
                // getStateChangeCostExt come out equal for these jobs. The receive time must be
                // non-null here, since it is read directly.
                if (receiveTime.getTime() <= stateChangeTime.getTime()) {
                    String oldStatus = row.getString("oldjobstate");
                    String newStatus = row.getString("newjobstate");
                    list.add(new SimpleJobStateTime(new Timestamp(stateChangeTime.getTime()), oldStatus, newStatus));
                }
            }
        }
    }

    //获取任务状态变化记录
    private DynamicObjectCollection getJobStatusChangeData(List<Long> jobId) {
        // All ids go into a single IN filter; the ordering by jobid then changetime is what
        // parseJobData relies on.
        QFilter f1 = new QFilter("jobid", "in", jobId);
        QFilter f2 = new QFilter("operation", "!=", "26");
        String selectField = "jobid,oldjobstate,newjobstate,changetime";
        String orderby = "jobid,changetime";
        return QueryServiceHelper.query("ssc.getJobStatusChangeData","task_statechange", selectField,new QFilter[]{f1, f2},orderby);
    }

    /**
     * 把剩余时间和过期状态更新数据库
     */
    public void updateToDB2(Map<Long, RemainingTimeInfo> remainingTime) {

        // Unlike updateToDB, this also writes the cost work time and, in the separate t_tk_task_q
        // table, the first cost time.
        if (remainingTime == null || remainingTime.isEmpty()) {
            return;
        }
        String sql = "update t_tk_task set FRestTime=?,FExpireState=?,FCostWaitTime=?,FPauseWaitTime=? where fid=?";
        String qsql = "update t_tk_task_q set ffirstcostwaittime=? where fid=?";
        List<Object[]> params = new ArrayList<>(10);
        List<Object[]> qparams = new ArrayList<>(10);
        Object[] param,qparam;
        for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
            long jobId = entry.getKey();
            RemainingTimeInfo remainingTimeInfo = entry.getValue();
            param = new Object[]{remainingTimeInfo.getReminderTime(), remainingTimeInfo.getExpireState(), remainingTimeInfo.getCostWorkTime(), remainingTimeInfo.getPauseWaitTimes(), jobId};
            // firstCostWorkTime stays null for jobs without a first receive time, and that null is
            // written.
            qparam = new Object[]{remainingTimeInfo.getFirstCostWorkTime(), jobId};
            params.add(param);
            qparams.add(qparam);
            if (params.size() % 500 == 0) {
                // 分批提交，每批提交指定记录数
                DB.executeBatch(DBRoute.of("ssc"), sql, params);
                DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
                params.clear();
                qparams.clear();
            }
        }

        if (params.size() > 0) {
            // TX.required joins a surrounding transaction if one exists; a failure marks it for
            // rollback and is not rethrown.
            try (TXHandle h = TX.required()) {
                try {
                    DB.executeBatch(DBRoute.of("ssc"), sql, params);
                    DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
                } catch (final Throwable e) {
                    h.markRollback();
                }
            }
        }
    }

    /**
     * 计算指定过期状态的任务，不做数据库更新
     * @param filters
     * @param expireState
     * @param isQuality
     * @return
     */
    public List<Long> countExpiredJob(List<QFilter> filters, String expireState, boolean isQuality) {
        List<Long> ids = new ArrayList<>(10);
        Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>(16);
        Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList = new HashMap<>(16);
        Map<Long, RemainingTimeInfo> remainingTime;
        // getCalculateJob appends to the caller's filter list; the result is matched on the exact
        // state code, "1", "2" or "3".
        DataSet dateset = getCalculateJob(null, filters);
        parseJobData(jobId_simpleJob, jobId_simpleJobStateChangeList, dateset, isQuality);
        remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStateChangeList);
        //统计过期任务
        remainingTime.forEach((jobId,remainingTimeInfo)->{
            if (expireState.equals(remainingTimeInfo.getExpireState())){
                ids.add(jobId);
            }
        });
        // The DataSet is closed only after parsing and calculation are done.
        if (dateset != null){
            dateset.close();
        }
        return ids;
    }

    /**
     * 计算已超时、未超时的任务，不做数据库更新
     * @param filters
     * @param isQuality
     * @return key1 OutOfDate : value List为已超时的数组
     *         key2 InOfDate  : value List为未超时的任务数组
     */
    public Map<String,List<Long>> countExpiredJob(List<QFilter> filters, boolean isQuality) {
        Map<String,List<Long>> map = new HashMap<>(16);
        List<Long> OutOfDate = new ArrayList<>(10);
        List<Long> InOfDate = new ArrayList<>(10);
        Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>(16);
        Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>(16);

        DataSet dateset = getCalculateJob(null, filters);
        parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dateset, isQuality);
        Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);
        remainingTime.forEach((jobId,remainingTimeInfo)->{
            // Only "2" counts as out of date; both "1" and "3" go into InOfDate, and jobs with no
            // result appear in neither list.
            if ("2".equals(remainingTimeInfo.getExpireState())){
                OutOfDate.add(jobId);
            }else{
                InOfDate.add(jobId);
            }
        });
        map.put("OutOfDate",OutOfDate);
        map.put("InOfDate",InOfDate);
        if (dateset != null){
            dateset.close();
        }
        return map;
    }

    /**
     * Recomputes completed tasks from the history tables and writes the results back into those
     * same history tables.
     */
    public void reCalcCompletedTime(List<Long> jobIds) {
        Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>(16);
        Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>();
        try (DataSet dataset = getCompletedJob(jobIds,null);) {
            if (dataset != null) {
                parseCompletedJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dataset);
                Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);
                updateToDB4CompletedTask(remainingTime);
            }
        }
    }

    /**
     * Same join as getCalculateJob, but it reads the task history entity and also selects
     * completetime for parseCompletedJobData.
     */
    private DataSet getCompletedJob(List<Long> jobIds, List<QFilter> qFilter) {

        //查询条件
        if (qFilter == null) {
            qFilter = new ArrayList<>();
        }
        if (jobIds != null) {
            qFilter.add(new QFilter("id", "in", jobIds));
        }
        //查询业务字段
        //查询任务单优先级、时效、提醒时间
        ORM orm = ORM.create();
        String taskBillSelectField = "id,entryentitylevel.priority priority,entryentitylevel.timeliness timeliness,entryentitylevel.warningtime warntime";
        DataSet taskBillSet = orm.queryDataSet("ssc.getCompletedJob", "task_taskbill_child", taskBillSelectField, null);
        String taskSelectField = "id,receivetime,completetime,tasklevelid.id,tasktypeid.id,sscid,billtype.entryentity.tasktype childtasktype,billtype.entryentity.childpkid childpkid,firstreceivetime";
        DataSet taskSet = orm.queryDataSet("ssc.getCompletedJob", "task_taskhistory", taskSelectField, qFilter.toArray(new QFilter[0])).filter("tasktypeid.id = childtasktype");
        DataSet taskSetJoinTaskBillSet = taskSet.join(taskBillSet).on("childpkid", "id")
                .select(new String[]{"id", "receivetime", "completetime", "tasklevelid.id", "sscid", "firstreceivetime"}, new String[]{"priority", "timeliness", "warntime"})
                .finish()
                .filter("tasklevelid.id = priority");
        return taskSetJoinTaskBillSet;
    }

    /**
     * Writes the rest time, expire state and cost time of history tasks, plus the first cost time
     * in the companion _q table; no pause-wait column is written here.
     */
    private void updateToDB4CompletedTask(Map<Long, kd.ssc.task.workcalendar.pojo.RemainingTimeInfo> remainingTime) {
        if (remainingTime == null || remainingTime.isEmpty()) {
            return;
        }
        String sql = "update t_tk_taskhistory set FRestTime=?,FExpireState=?,FCostWaitTime=? where fid=?";
        String qsql = "update t_tk_taskhistory_q set ffirstcostwaittime=? where fid=?";
        List<Object[]> params = new ArrayList<>(10);
        List<Object[]> qparams = new ArrayList<>(10);
        Object[] param,qparam;
        for (Map.Entry<Long, kd.ssc.task.workcalendar.pojo.RemainingTimeInfo> entry : remainingTime.entrySet()) {
            long jobId = entry.getKey();
            kd.ssc.task.workcalendar.pojo.RemainingTimeInfo remainingTimeInfo = entry.getValue();
            param = new Object[]{remainingTimeInfo.getReminderTime(), remainingTimeInfo.getExpireState(), remainingTimeInfo.getCostWorkTime(), jobId};
            qparam = new Object[]{remainingTimeInfo.getFirstCostWorkTime(), jobId};
            params.add(param);
            qparams.add(qparam);
            if (params.size() % 500 == 0) {
                // 分批提交，每批提交指定记录数
                DB.executeBatch(DBRoute.of("ssc"), sql, params);
                DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
                params.clear();
                qparams.clear();
            }
        }

        if (params.size() > 0) {
            // The tail runs in a new transaction, and a failure rolls back only these remaining
            // rows without rethrowing.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DB.executeBatch(DBRoute.of("ssc"), sql, params);
                    DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
                } catch (final Throwable e) {
                    h.markRollback();
                }
            }
        }
    }

}
