/*
 * Rebuilds the shared-service-center dashboard statistics and saves them. It covers the current
 * day, the current month, the current year and every month from January of last year onward. The
 * no-argument processData reads the last processed month from a control parameter and expands it
 * into a month list with DateHelper. It then runs the per-center processData for each distinct
 * createorg found in task_usergroup and finally writes the newest month back. The per-center
 * method loads its dashboard objects through DataHelper and fills them from task_taskhistory,
 * task_task, quality messages, withdrawal reasons and gl_voucher, with private helpers each
 * setting one group of fields on those shared objects.
 */
package kd.ssc.task.business.boardv2.query;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.boardv2.helper.DateHelper;
import kd.ssc.task.business.boardv2.helper.TimingLogger;
import kd.ssc.task.business.boardv2.pojo.RankModel;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.util.SSCBosUtil;
import kd.ssc.task.util.TaskParamControlUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 看板历史数据更新处理
 * 批量计算当天、当月、当年的看板数据
 */
public class TaskHistoryDataProcessor {

    /**
     * Entity name of the task history table, which most statistics read; where a count must cover
     * both finished and open work, task_task is queried with the same filter and the results are
     * added.
     */
    private static final String TASK_TASKHISTORY = "task_taskhistory";

    /**
     * Shared by both processData overloads and the helpers; TimingLogger instances write each
     * stage's elapsed time through it.
     */
    private static final Log logger = LogFactory.getLog(TaskHistoryDataProcessor.class);

    /**
     * 参数控制的key
     */
    private static final String PARAM_BOARD = "som_board_complete_";

    /**
     * Turns rate doubles into one-decimal strings for the TOP5 rankings, e.g. 33.333… becomes
     * "33.3". DecimalFormat is not thread-safe, so concurrent calls on one processor instance
     * would share this formatter.
     */
    private final DecimalFormat d1 = new DecimalFormat("0.0");

    /**
     * 处理历史数据更新
     */
    public void processData() {
        String cacheKey = PARAM_BOARD;
        // The stored value is the month written back by the previous run; DateHelper turns it into
        // the months to recompute, and the last entry is what gets written back after all centers
        // are processed.
        String date = SSCBosUtil.getCtrlParam(cacheKey);
        List<String> dateList = DateHelper.getMonthsFromLastYearJanToNow(date);
        // The month list must be non-empty; otherwise get(size - 1) throws before any center runs,
        // and the catch below only logs it.
        String completeDate = dateList.get(dateList.size() - 1);
        // Distinct createorg values of user groups give the centers to process, capped at 100000
        // rows; a center with no user group is never visited.
        try (DataSet dataSet = ORM.create().queryDataSet(
                "TaskHistoryDataProcessor#task_usergroup",
                "task_usergroup", "createorg", null, null, 0,
                100000, WithDistinctable.get())) {
            // 逐个处理财务共享中心
            for (Row row : dataSet) {
                TimingLogger timingLogger = new TimingLogger();
                Long sscId = row.getLong("createorg");
                // 拷贝一份待处理的月份
                List<String> list = new ArrayList<>(dateList);
                logger.info(String.format("财务共享中心%s，即将处理此月份的数据，月份：%s", sscId, list));
                // Centers run one after another; a ParseException or runtime failure in one leaves
                // the loop, so later centers are skipped and the parameter is not written back for
                // this run.
                processData(sscId, list);
                timingLogger.info(sscId + " process data", logger);
            }
            // 回写此次任务处理的数据到最新时间（精确到月份）
            boolean somBoardLastYear = TaskParamControlUtil.writeBackParam(cacheKey, completeDate);
            if (!somBoardLastYear) {
                // 新增
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("task_paramcontrol");
                object.set("paramname", cacheKey);
                object.set("number", cacheKey);
                object.set("paramvalue", completeDate);
                object.set("description", ResManager.loadKDString("共享看板最新数据（月份）", "TaskHistoryDataProcessor_0", "ssc-task-business"));
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        } catch (Exception e) {
            // Every failure, including one from a single center, is only logged; nothing
            // propagates to the caller.
            logger.error(e);
        }
    }

    /**
     * 计算某个财务共享中心的看板统计数据
     *
     * @param sscId    共享中心标识
     * @param dateList 待处理的月份（yyyy-MM），第一个为最早月份
     */
    public void processData(long sscId, List<String> dateList) throws ParseException {
        TimingLogger timeLog = new TimingLogger();
        logger.info("ssc-task processData sscId : " + sscId);
        // Each range is a pair [start, end) used below as >= start and < end on completetime or
        // taskcreatetime, so a task finished exactly at end belongs to the next period.
        Date[] curDayRange = DateHelper.getCurDayRange();
        Date[] curMonthRange = DateHelper.getCurMonthRange();
        // startDate below is parsed from the first entry of dateList only. It is the lower
        // completetime bound for the audit pass/fail and quality queries, while the month rows
        // that get updated come from the fixed last-January-to-now span fetched next.
        Date[] curYearRange = DateHelper.getCurYearRange();
        // 此次更新数据的最早时间
        Date startDate = new SimpleDateFormat("yyyy-MM").parse(dateList.get(0));
        // 收集人员组的当月看板数据，最后一起保存
        Map<Long, DynamicObject> groupCurMonthDyoMap = new HashMap<>(16);
        // 获取从上年1月到本月的看板数据
        List<String> lastYearJanToNowList = DateHelper.getMonthsFromLastYearJanToNow();
        // Month rows use type "2"; this same list later receives quality, audit and rate fields
        // per month, and the day and year objects are appended to it so one save writes every
        // center row.
        List<DynamicObject> sscLastYearToNowMonthsDyo = DataHelper.getSscCurDyo(sscId, lastYearJanToNowList, "2");
        // 获取当日的数据
        DynamicObject sscCurDayDyo = DataHelper.getSscCurDyo(sscId, "1");
        // 获取今年的数据
        DynamicObject sscCurYearDyo = DataHelper.getSscCurDyo(sscId, "3");
        // 本月数据从上面的月份数据中获取
        DynamicObject sscCurMonthDyo = sscLastYearToNowMonthsDyo.stream().filter(dyo -> DateHelper.getCurMonth().equals(new SimpleDateFormat("yyyy-MM").format(dyo.getDate("querydate")))).findFirst().orElse(null);
        // The current month object is found by formatting querydate as yyyy-MM and comparing it
        // with the current month. All three objects must exist; if any is null nothing is computed
        // or saved for this center, and the else branch logs which were missing.
        if (sscCurMonthDyo != null && sscCurDayDyo != null && sscCurYearDyo != null) {
            // 1. 当月平均时效（总体和按人员组）
            QFilter curMonthFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("completetime", QCP.large_equals, curMonthRange[0])
                    .and("completetime", QCP.less_than, curMonthRange[1])
                    .and("qualitysamplelibrary", QCP.equals, 0L)
                    .and("pooltype", QCP.equals, "2");
            // Filled inside the first block and extended later when more user groups turn up; it
            // is what gets saved at the end, and its primary keys decide which stored group rows
            // are deleted.
            List<DynamicObject> groupCurMonthDyoList;
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                    TASK_TASKHISTORY, "id,costwaittime,usergroup,coefficient",
                    curMonthFilter.toArray(), null)) {
                // copy() gives each aggregation its own view, so the raw dataSet can be grouped
                // twice and still counted afterwards.
                try (DataSet sumResultSet = dataSet.copy().groupBy(null).sum("costwaittime").finish()) {
                    try (DataSet userGroupResultSet = dataSet.copy().groupBy(
                            new String[]{"usergroup"}).sum("costwaittime").sum("coefficient").finish()) {
                        if (sumResultSet.hasNext()) {
                            Row row = sumResultSet.next();
                            BigDecimal costWaitTime = row.getBigDecimal("costwaittime");
                            // The overall average divides total costwaittime by the row count,
                            // half-up to one decimal; e.g. 125 over 4 tasks gives 31.3 (from
                            // 31.25). With no rows, aveaging keeps its stored value.
                            int taskCount = dataSet.count("id", false);
                            if (taskCount > 0) {
                                // 总的平均时效
                                BigDecimal averageAging = costWaitTime.divide(new BigDecimal(taskCount), 1, BigDecimal.ROUND_HALF_UP);
                                sscCurMonthDyo.set("aveaging", averageAging.toString());
                            }
                        }
                        // 累计时间/系数
                        Map<Long, Double[]> userGroupDoubleMap = new HashMap<>(16);
                        // 按人员组平均时效
                        Map<Long, BigDecimal> userGroupAveAgingMap = new HashMap<>(16);
                        // 遍历人员组汇总数据
                        for (Row row : userGroupResultSet) {
                            BigDecimal costWaitTime = row.getBigDecimal("costwaittime");
                            BigDecimal taskLoad = row.getBigDecimal("coefficient");
                            Long userGroupId = row.getLong("usergroup");
                            // The per-group average divides summed costwaittime by summed
                            // coefficient (workload), not by task count; e.g. 90 over 2.5 gives
                            // 36.0. Groups whose workload is null or not positive enter neither
                            // map, so they are also left out of the fetch below.
                            if (taskLoad != null && taskLoad.compareTo(new BigDecimal(0)) > 0) {
                                Double[] doubles = new Double[2];
                                doubles[0] = Double.parseDouble(costWaitTime.toString());
                                doubles[1] = Double.parseDouble(taskLoad.toString());
                                userGroupDoubleMap.put(userGroupId, doubles);
                                // 计算平均时效，保留1位小数
                                BigDecimal averageAging = costWaitTime.divide(taskLoad, 1, BigDecimal.ROUND_HALF_UP);
                                userGroupAveAgingMap.put(userGroupId, averageAging);
                            }
                        }
                        // Only groups with a positive workload are requested here; the key set is
                        // copied into a new HashSet before it is handed to DataHelper.
                        groupCurMonthDyoList = DataHelper.getGroupCurDyo(sscId, new HashSet<>(userGroupAveAgingMap.keySet()), "2");
                        // 本月人员组的看板数据
                        for (DynamicObject dyo : groupCurMonthDyoList) {
                            long userGroupId = dyo.getLong("usergroup_id");
                            // 缓存起来最后一起保存
                            groupCurMonthDyoMap.put(userGroupId, dyo);
                            // A returned row with no entry in the maps gets 0 for costwaittime and
                            // taskload and null for aveaginggroup, rather than keeping older
                            // values.
                            Double[] doubles = userGroupDoubleMap.get(userGroupId);
                            dyo.set("costwaittime", doubles == null ? Double.valueOf("0") : doubles[0]);
                            dyo.set("taskload", doubles == null ? Double.valueOf("0") : doubles[1]);
                            BigDecimal averageAging = userGroupAveAgingMap.get(userGroupId);
                            dyo.set("aveaginggroup", averageAging == null ? null : averageAging.toString());
                        }
                    }
                }
            }
            timeLog.info("current month efficiency", logger);
            // 2. 当日、当月、当年创建的任务数
            // //////////////////////////////////////////////////// 当日
            QFilter curDayFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("taskcreatetime", QCP.large_equals, curDayRange[0])
                    .and("taskcreatetime", QCP.less_than, curDayRange[1])
                    .and("qualitysamplelibrary", QCP.equals, 0L);
            // //////////////////////////////////////////////////// 当月的
            curMonthFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("taskcreatetime", QCP.large_equals, curMonthRange[0])
                    .and("taskcreatetime", QCP.less_than, curMonthRange[1])
                    .and("qualitysamplelibrary", QCP.equals, 0L);
            // //////////////////////////////////////////////////// 当年的
            QFilter curYearFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("taskcreatetime", QCP.large_equals, curYearRange[0])
                    .and("taskcreatetime", QCP.less_than, curYearRange[1])
                    .and("qualitysamplelibrary", QCP.equals, 0L);
            // Created-task counts add task_taskhistory and task_task rows whose taskcreatetime
            // lies in the range, excluding sampling-library tasks; each call replaces taskcntall
            // on its object.
            countTaskCreate(sscCurDayDyo, curDayFilter);
            countTaskCreate(sscCurMonthDyo, curMonthFilter);
            countTaskCreate(sscCurYearDyo, curYearFilter);
            timeLog.info("current day/month/year taskcntall", logger);
            // 已完成
            // //////////////////////////////////////////////////// 当日
            curDayFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("completetime", QCP.large_equals, curDayRange[0])
                    .and("completetime", QCP.less_than, curDayRange[1])
                    .and("qualitysamplelibrary", QCP.equals, 0L)
                    .and("pooltype", QCP.equals, "2");
            // //////////////////////////////////////////////////// 当月的
            curMonthFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("completetime", QCP.large_equals, curMonthRange[0])
                    .and("completetime", QCP.less_than, curMonthRange[1])
                    .and("qualitysamplelibrary", QCP.equals, 0L)
                    .and("pooltype", QCP.equals, "2");
            // //////////////////////////////////////////////////// 当年的
            curYearFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("completetime", QCP.large_equals, curYearRange[0])
                    .and("completetime", QCP.less_than, curYearRange[1])
                    .and("qualitysamplelibrary", QCP.equals, 0L)
                    .and("pooltype", QCP.equals, "2");
            // Completed counts read only completed-pool history rows by completetime. The year
            // object's taskcntdone becomes the denominator of the yearly unpass_rate further down,
            // so these calls must come first.
            countTaskDone(sscCurDayDyo, curDayFilter);
            countTaskDone(sscCurMonthDyo, curMonthFilter);
            countTaskDone(sscCurYearDyo, curYearFilter);
            timeLog.info("current day/month/year taskcntdone", logger);
            // 质检数量和不合格率
            countUnQuality(sscId, sscCurYearDyo, sscLastYearToNowMonthsDyo, startDate);
            // The countUnQuality call before this fills qualitycnt, unqualitycnt and
            // unqualityratio on the month rows and totals them into the year object.
            timeLog.info("countUnQuality", logger);
            // 不合格所在质检点TOP5（点位统计，而不是任务）
            notQualityPointTop5(sscId, curMonthRange, sscCurMonthDyo);
            timeLog.info("notQualityPointTop5", logger);
            // 不合格率最高的审核人TOP5
            notQualityAuditor5(sscId, curMonthRange, sscCurMonthDyo);
            timeLog.info("notQualityAuditor5", logger);
            // 从起始月份起每个月审核通过和未通过的数量及比率
            // 只统计审核通过和未通过的数量
            QFilter qFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("state", QCP.in, new String[]{"3", "4"})
                    .and("completetime", QCP.large_equals, startDate)
                    .and("qualitysamplelibrary", QCP.equals, 0L);
            // Covers tasks in states 3 and 4 completed since startDate. completetime is reduced to
            // yyyy-MM and rows are counted per month and state, so in allDataSet the id column
            // holds a count, not an id.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                    TASK_TASKHISTORY, "id,completetime,state", qFilter.toArray(), "completetime");
                 DataSet formatDataSet = dataSet.select(new String[]{"id", "TO_CHAR(completetime,'yyyy-MM') completetime", "state"});
                 DataSet allDataSet = formatDataSet.groupBy(new String[]{"completetime", "state"}).count("id").finish()) {
                // For each grouped row, all three maps get compute calls under the same month,
                // with the pass and unpass maps adding 0 for rows of the other state. So every
                // month key exists in all three, allTaskCntMap.get never returns null below, and
                // LinkedHashMap keeps months in first-seen order.
                Map<String, Integer> allTaskCntMap = new LinkedHashMap<>(24), passTaskCntMap = new LinkedHashMap<>(24), unpassTaskCntMap = new LinkedHashMap<>(24);
                Map<String, BigDecimal> billQualityMap = new LinkedHashMap<>(24);
                for (Row row : allDataSet) {
                    // 一个月的任务总数
                    allTaskCntMap.compute(row.getString("completetime"), (key, oldValue) -> {
                        oldValue = (oldValue == null) ? 0 : oldValue;
                        return oldValue + row.getInteger("id");
                    });
                    // 一个月的审核通过任务总数
                    passTaskCntMap.compute(row.getString("completetime"), (key, oldValue) -> {
                        oldValue = (oldValue == null) ? 0 : oldValue;
                        return oldValue + (TaskStateEnum.AUDIT_PASSED.getValue().equals(row.getString("state")) ? row.getInteger("id") : 0);
                    });
                    // 一个月的审核未通过任务总数
                    unpassTaskCntMap.compute(row.getString("completetime"), (key, oldValue) -> {
                        oldValue = (oldValue == null) ? 0 : oldValue;
                        return oldValue + (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(row.getString("state")) ? row.getInteger("id") : 0);
                    });
                }
                // 逐个月计算合格率
                for (Map.Entry<String, Integer> entry : passTaskCntMap.entrySet()) {
                    // Each month's pass rate is passed * 100 / month total, half-up to one
                    // decimal; e.g. 7 passed of 9 gives 77.8. A month whose total is 0 gets no
                    // entry.
                    if (allTaskCntMap.get(entry.getKey()) > 0) {
                        // 注：这里是月份
                        billQualityMap.put(entry.getKey(), new BigDecimal(entry.getValue())
                                .multiply(new BigDecimal(100))
                                .divide(new BigDecimal(allTaskCntMap.get(entry.getKey())), 1, BigDecimal.ROUND_HALF_UP));
                    }
                }
                // 与合格率数据一一对应的不合格率
                Map<String, BigDecimal> unpassMap = new LinkedHashMap<>(24);
                // 逐个月计算不合格率
                for (Map.Entry<String, Integer> entry : unpassTaskCntMap.entrySet()) {
                    // Same calculation for failed audits, e.g. 2 of 9 gives 22.2; the two rates
                    // may not sum to exactly 100 because each is rounded separately.
                    if (allTaskCntMap.get(entry.getKey()) > 0) {
                        unpassMap.put(entry.getKey(), new BigDecimal(entry.getValue())
                                .multiply(new BigDecimal(100))
                                .divide(new BigDecimal(allTaskCntMap.get(entry.getKey())), 1, BigDecimal.ROUND_HALF_UP));
                    }
                }
                // 写入各月份的看板数据
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
                // The yearly failed-audit total sums auditunpasscnt over the current year's month
                // rows, read back after the update, so months outside this query still contribute
                // their stored count.
                int curYearNotPass = 0;
                for (DynamicObject dyo : sscLastYearToNowMonthsDyo) {
                    String querydate = dateFormat.format(dyo.getDate("querydate"));
                    BigDecimal billQuality = billQualityMap.get(querydate);
                    BigDecimal unpassRate = unpassMap.get(querydate);
                    Integer passCnt = passTaskCntMap.get(querydate);
                    Integer unpassCnt = unpassTaskCntMap.get(querydate);
                    // Fields are set only for months that appear in the query results; months
                    // before startDate, or with no audited tasks, keep whatever the row already
                    // held.
                    if(billQuality != null){
                        dyo.set("billquality", billQuality.toString());
                    }
                    if(unpassRate != null){
                        dyo.set("unpass_rate", unpassRate.toString());
                    }
                    if(passCnt != null){
                        dyo.set("auditpasscnt", passCnt);
                    }
                    if(unpassCnt != null){
                        dyo.set("auditunpasscnt", unpassCnt);
                    }
                    // 开始统计当年总数据
                    if (querydate.startsWith(DateHelper.getCurYear())) {
                        curYearNotPass += dyo.getInt("auditunpasscnt");
                    }
                }
                // Yearly unpass_rate = curYearNotPass * 100 / the year object's taskcntdone; e.g.
                // 12 of 480 gives 2.5. With no completed tasks, "0.0" is written instead of
                // dividing.
                sscCurYearDyo.set("auditunpasscnt", curYearNotPass);
                if(sscCurYearDyo.getInt("taskcntdone") != 0)
                    sscCurYearDyo.set("unpass_rate", new BigDecimal(curYearNotPass).multiply(new BigDecimal(100))
                            .divide(new BigDecimal(sscCurYearDyo.getInt("taskcntdone")), 1, BigDecimal.ROUND_HALF_UP).toString());
                else
                    sscCurYearDyo.set("unpass_rate", "0.0");
            }
            timeLog.info("billquality, unpass_rate, auditpasscnt, auditunpasscnt", logger);
            // 人员业务量TOP3（不含机器人组）
            List<Object> robotUserGroupIds = QueryServiceHelper.queryPrimaryKeys("task_usergroup",
                    new QFilter("isrobots", QCP.equals, true)
                            .and("createorg", QCP.equals, sscId).toArray(),
                    null, -1);
            // Robot user-group ids from the query above are excluded here with not_in; the same id
            // list later limits the automated count to robot groups.
            curMonthFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("completetime", QCP.large_equals, curMonthRange[0])
                    .and("completetime", QCP.less_than, curMonthRange[1])
                    .and("pooltype", QCP.equals, "2")
                    .and("qualitysamplelibrary", QCP.equals, 0L)
                    .and("usergroup", QCP.not_in, robotUserGroupIds);
            // Joins this month's completed non-robot tasks to bos_user by personid, sums
            // coefficient per person and name, and keeps the three largest sums.
            try (DataSet monthDataSet = QueryServiceHelper.queryDataSet(
                    "TaskHistoryDataProcessor#" + TASK_TASKHISTORY, TASK_TASKHISTORY,
                    "id,coefficient,personid", curMonthFilter.toArray(), null);
                 DataSet userDataSet = QueryServiceHelper.queryDataSet(
                         "TaskHistoryDataProcessor#" + TASK_TASKHISTORY, "bos_user",
                         "id,name", null, null);
                 DataSet resultDataSet = monthDataSet.join(userDataSet).on("personid", "id")
                         .select(new String[]{"id", "coefficient", "personid"}, new String[]{"name"})
                         .finish().groupBy(new String[]{"personid", "name"}).sum("coefficient")
                         .finish().orderBy(new String[]{"coefficient desc"}).top(3)
            ) {
                // With an empty result, taskrankjson is left as stored; otherwise it becomes a
                // JSON object of personid to summed coefficient in descending order, e.g.
                // {"101":12.5,"102":9.0}.
                if(!resultDataSet.isEmpty()){

                    Map<Long, Double> map = new LinkedHashMap<>(3);
                    for (Row row :
                            resultDataSet) {
                        Double coefficient = row.getDouble("coefficient");
                        map.put(row.getLong("personid"), coefficient);
                    }
                    sscCurMonthDyo.set("taskrankjson", map.isEmpty() ? " " : JSON.toJSONString(map));
                }
            }
            timeLog.info("taskrankjson", logger);
            // 自动化率=当月机器人组自动处理的任务数/当月已完成任务总数
            curMonthFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("completetime", QCP.large_equals, curMonthRange[0])
                    .and("completetime", QCP.less_than, curMonthRange[1])
                    .and("qualitysamplelibrary", QCP.equals, 0L)
                    .and("pooltype", QCP.equals, "2");
            // Automation rate = robot-group tasks with autoprocess true * 100 / all completed
            // tasks this month, both counted on distinct ids; e.g. 45 of 300 gives 15.0. With no
            // completed tasks, autoratio is a single space.
            try (DataSet allDataSet = QueryServiceHelper.queryDataSet(
                    "TaskHistoryDataProcessor#" + TASK_TASKHISTORY, TASK_TASKHISTORY,
                    "id,autoprocess", curMonthFilter.toArray(), null);
                 DataSet autoDataSet = QueryServiceHelper.queryDataSet(
                         "TaskHistoryDataProcessor#" + TASK_TASKHISTORY, TASK_TASKHISTORY,
                         "id,autoprocess", curMonthFilter.and("autoprocess", QCP.equals, true).and("usergroup", QCP.in, robotUserGroupIds).toArray(), null)
            ) {
                int allCnt = allDataSet.count("id", true);
                int autoCnt = autoDataSet.count("id", true);
                if (allCnt > 0) {
                    BigDecimal autoRatio = new BigDecimal(autoCnt).multiply(new BigDecimal(100))
                            .divide(new BigDecimal(allCnt), 1, BigDecimal.ROUND_HALF_UP);
                    sscCurMonthDyo.set("autoratio", autoRatio.toString());
                } else {
                    sscCurMonthDyo.set("autoratio", " ");
                }
            }
            timeLog.info("autoratio", logger);
            // 当月自动流转不通过任务数
            countCurrentMonthAutoNotPass(sscId, curMonthRange, sscCurMonthDyo);
            timeLog.info("countCurrentMonthAutoNotPass", logger);
            // 审核不通过的原因TOP5
            notPassReasonTop5(sscId, curMonthRange, sscCurMonthDyo);
            timeLog.info("notPassReasonTop5", logger);
            // 不合格单据类型TOP5（非质检任务）
            notPassBillTypeTop5(sscId, curMonthRange, sscCurMonthDyo);
            timeLog.info("notPassBillTypeTop5", logger);
            // 不合格的来源组织TOP5（非质检任务）
            notPassOrgTop5(sscId, curMonthRange, sscCurMonthDyo);
            timeLog.info("notPassOrgTop5", logger);
            // Unfinished tasks are those in pool type 1, with no time limit; finished ones are
            // this month's pool type 2 tasks. Both are counted per user group in the history and
            // task entities and then summed.
            QFilter unCompleteFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("qualitysamplelibrary", QCP.equals, 0L)
                    .and("pooltype", QCP.equals, "1");
            curMonthFilter = new QFilter("sscid", QCP.equals, sscId)
                    .and("completetime", QCP.large_equals, curMonthRange[0])
                    .and("completetime", QCP.less_than, curMonthRange[1])
                    .and("qualitysamplelibrary", QCP.equals, 0L)
                    .and("pooltype", QCP.equals, "2");
            // 按人员组统计未完成和已完成数量
            try (DataSet unCompleteDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                    TASK_TASKHISTORY, "id,usergroup", unCompleteFilter.toArray(), null);
                 DataSet unCompleteDataSetTask = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                         "task_task", "id,usergroup", unCompleteFilter.toArray(), null);

                 DataSet completeDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                         TASK_TASKHISTORY, "id,usergroup", curMonthFilter.toArray(), null);
                 DataSet completeDataSetTask = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                         "task_task", "id,usergroup", curMonthFilter.toArray(), null);
                 DataSet unCompleteCntDataSet = unCompleteDataSet.groupBy(new String[]{"usergroup"}).count("id").finish();
                 DataSet unCompleteCntDataSetTask = unCompleteDataSetTask.groupBy(new String[]{"usergroup"}).count("id").finish();
                 DataSet completeCntDataSet = completeDataSet.groupBy(new String[]{"usergroup"}).count("id").finish();
                 DataSet completeCntDataSetTask = completeDataSetTask.groupBy(new String[]{"usergroup"}).count("id").finish()
            ) {
                Map<Long, Integer> unCompleteCntMap = new HashMap<>(16), completeCntMap = new HashMap<>(16);
                // 历史表中的未完成任务
                for (Row row : unCompleteCntDataSet) {
                    Long userGroupId = row.getLong("usergroup");
                    // computeIfAbsent stores 0 for a new group, and put then overwrites it with
                    // the running sum, so counts from both entities add up under one key.
                    unCompleteCntMap.put(userGroupId, unCompleteCntMap.computeIfAbsent(userGroupId, p -> 0) + row.getInteger("id"));
                }
                // 任务表中的未完成任务
                for (Row row : unCompleteCntDataSetTask) {
                    Long userGroupId = row.getLong("usergroup");
                    unCompleteCntMap.put(userGroupId, unCompleteCntMap.computeIfAbsent(userGroupId, p -> 0) + row.getInteger("id"));
                }
                // 历史表中的已完成任务
                for (Row row : completeCntDataSet) {
                    Long userGroupId = row.getLong("usergroup");
                    completeCntMap.put(userGroupId, completeCntMap.computeIfAbsent(userGroupId, p -> 0) + row.getInteger("id"));
                }
                // 任务表中的已完成任务
                for (Row row : completeCntDataSetTask) {
                    Long userGroupId = row.getLong("usergroup");
                    completeCntMap.put(userGroupId, completeCntMap.computeIfAbsent(userGroupId, p -> 0) + row.getInteger("id"));
                }
                // 所有缺失的数据需要通过getGroupCurDyo去补全，然后添加到待保存集合中
                Set<Long> userGroupIdSetForEach = new HashSet<>(unCompleteCntMap.keySet());
                userGroupIdSetForEach.addAll(completeCntMap.keySet());
                Set<Long> userGroupIdSet = new HashSet<>(16);
                // Groups that already have a row from the first block are updated in place; the
                // rest are collected and fetched in one later DataHelper call. Example: 3 undone
                // and 17 done give taskcntall 20 and taskundoneratio 15.0.
                for (Long userGroupId : userGroupIdSetForEach) {
                    // 已有看板数据的人员组直接更新，其余的稍后补充
                    if (groupCurMonthDyoMap.containsKey(userGroupId)){
                        DynamicObject dyo = groupCurMonthDyoMap.get(userGroupId);
                        Integer unCompleteCnt = unCompleteCntMap.getOrDefault(userGroupId, 0);
                        int allCnt = unCompleteCnt
                                + completeCntMap.getOrDefault(userGroupId, 0);
                        String ratio = allCnt == 0 ?
                                "0.0"
                                : new BigDecimal(unCompleteCnt).multiply(new BigDecimal(100))
                                .divide(new BigDecimal(allCnt), 1, BigDecimal.ROUND_HALF_UP).toString();
                        dyo.set("taskcntundone", unCompleteCnt);
                        dyo.set("taskcntall", allCnt);
                        dyo.set("taskundoneratio", ratio);
                    }else {
                        userGroupIdSet.add(userGroupId);
                    }
                }
                // 补充缺失的人员组看板数据
                if(!userGroupIdSet.isEmpty()){
                    // Appending these rows to groupCurMonthDyoList is what gets them saved and
                    // keeps them out of the deletion set computed later; the map entry only marks
                    // them as seen.
                    List<DynamicObject> groupCurDyoList = DataHelper.getGroupCurDyo(sscId, userGroupIdSet, "2");
                    for (DynamicObject dyo : groupCurDyoList) {
                        long userGroupId = dyo.getLong("usergroup_id");
                        // 缓存起来最后一起保存
                        groupCurMonthDyoMap.put(userGroupId, dyo);
                        Integer unCompleteCnt = unCompleteCntMap.getOrDefault(userGroupId, 0);
                        int allCnt = unCompleteCnt
                                + completeCntMap.getOrDefault(userGroupId, 0);
                        String ratio = allCnt == 0 ?
                                "0.0"
                                : new BigDecimal(unCompleteCnt).multiply(new BigDecimal(100))
                                .divide(new BigDecimal(allCnt), 1, BigDecimal.ROUND_HALF_UP).toString();
                        dyo.set("taskcntundone", unCompleteCnt);
                        dyo.set("taskcntall", allCnt);
                        dyo.set("taskundoneratio", ratio);
                    }
                    groupCurMonthDyoList.addAll(groupCurDyoList);
                }
            }
            timeLog.info("current month group efficiency", logger);
            // 共享中心对应业务组织的当月凭证
            List<Long> orgList = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(sscId, true);
            // Vouchers come from the orgs linked to this center by OrgRelationQueryHelper, in
            // account-book types with accounttype "1", booked within the current month.
            List<Object> bookTypeIds = QueryServiceHelper.queryPrimaryKeys("bd_accountbookstype",
                    new QFilter("accounttype", QCP.equals, "1").toArray(), null, -1);
            curMonthFilter = new QFilter("org", QCP.in, orgList)
                    .and("booktype", QCP.in, bookTypeIds)
                    .and("bookeddate", QCP.large_equals, curMonthRange[0])
                    .and("bookeddate", QCP.less_than, curMonthRange[1]);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#gl_voucher",
                    "gl_voucher", "id,sourcetype", curMonthFilter.toArray(), null);
                 DataSet handDataSet = dataSet.copy().filter("sourcetype = '0'")
            ) {
                // Vouchers with sourcetype '0' count as manual and the rest as automatic, so the
                // rate is (all - manual) * 100 / all; e.g. 200 vouchers with 50 manual give 75.0.
                // With no vouchers, voucherautoratio is a single space.
                int voucherCntAll = dataSet.count("id", true);
                int handCntAll = handDataSet.count("id", true);
                int voucherCntAuto = voucherCntAll - handCntAll;
                if (voucherCntAll > 0) {
                    // 自动制单率
                    BigDecimal voucherAuto = new BigDecimal(voucherCntAuto).multiply(new BigDecimal(100))
                            .divide(new BigDecimal(voucherCntAll), 1, BigDecimal.ROUND_HALF_UP);
                    sscCurMonthDyo.set("voucherautoratio", voucherAuto.toString());
                } else {
                    sscCurMonthDyo.set("voucherautoratio", " ");
                }
            }
            timeLog.info("voucherautoratio", logger);
            // Status counts: vouchers in A and B, grouped by billstatus, give savecnt and
            // submitcnt; vouchers in C, grouped by ispost, give auditpost and auditnopost. A
            // status with no vouchers stays 0.
            curMonthFilter = new QFilter("org", QCP.in, orgList)
                    .and("booktype", QCP.in, bookTypeIds)
                    .and("bookeddate", QCP.large_equals, curMonthRange[0])
                    .and("bookeddate", QCP.less_than, curMonthRange[1])
                    .and("billstatus", QCP.in, new char[]{'A', 'B'});
            QFilter auditedFilter = new QFilter("org", QCP.in, orgList)
                    .and("booktype", QCP.in, bookTypeIds)
                    .and("bookeddate", QCP.large_equals, curMonthRange[0])
                    .and("bookeddate", QCP.less_than, curMonthRange[1])
                    .and("billstatus", QCP.equals, 'C');
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#gl_voucher",
                    "gl_voucher", "id,billstatus", curMonthFilter.toArray(), null);
                 DataSet auditedDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#gl_voucher",
                         "gl_voucher", "id,ispost", auditedFilter.toArray(), null);
                 DataSet cntDataSet = dataSet.groupBy(new String[]{"billstatus"}).count("id").finish();
                 DataSet auditedCntDataSet = auditedDataSet.groupBy(new String[]{"ispost"}).count("id").finish()) {
                int saveCnt = 0, submitCnt = 0, auditNoPost = 0, auditPost = 0;
                for (Row row :
                        cntDataSet) {
                    String billStatus = row.getString("billstatus");
                    if ("A".equalsIgnoreCase(billStatus)) {
                        saveCnt = row.getInteger("id");
                    } else if ("B".equalsIgnoreCase(billStatus)) {
                        submitCnt = row.getInteger("id");
                    }
                }
                for (Row row :
                        auditedCntDataSet) {
                    Boolean isPost = row.getBoolean("ispost");
                    if (isPost) {
                        auditPost = row.getInteger("id");
                    } else {
                        auditNoPost = row.getInteger("id");
                    }
                }
                sscCurMonthDyo.set("savecnt", saveCnt);
                sscCurMonthDyo.set("submitcnt", submitCnt);
                sscCurMonthDyo.set("auditnopost", auditNoPost);
                sscCurMonthDyo.set("auditpost", auditPost);
            }
            timeLog.info("auditpost,auditnopost,savecnt,submitcnt", logger);
            // The day and year objects join the month rows so one save call persists every
            // center-level row.
            sscLastYearToNowMonthsDyo.add(sscCurDayDyo);
            sscLastYearToNowMonthsDyo.add(sscCurYearDyo);
            // 1. ssc各月、当日、当年的数据保存
            SaveServiceHelper.save(sscLastYearToNowMonthsDyo.toArray(new DynamicObject[0]));
            // 2. ssc人员组本月数据新增和更新
            // 删除已有的但不在本次结果中的人员组看板数据
            List<DynamicObject> groupCurDyoFromCache = DataHelper.getGroupCurDyoFromCache(sscId, "2");
            // Primary keys of the rows being kept, with a non-numeric key mapped to 0L. Stored
            // group rows for this center whose id is not in the set are deleted, which drops
            // groups that appeared in neither computation.
            Set<Long> groupDyoPk = groupCurMonthDyoList.stream()
                    .map(dyo -> NumberUtils.toLong(dyo.getPkValue() + "", 0L)).collect(Collectors.toSet());
            Set<Object> removed = groupCurDyoFromCache.stream()
                    .filter(g -> !groupDyoPk.contains(g.getLong("id")))
                    .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // removed is built from groupCurDyoFromCache, so a non-empty removed set guarantees
            // that get(0) below has a row.
            if (!removed.isEmpty()) {
                // The entity type for the delete is taken from the first stored group row.
                DeleteServiceHelper.delete(groupCurDyoFromCache.get(0).getDynamicObjectType(), removed.toArray());
            }
            // Saves both the rows updated from the first block and those fetched for the
            // undone/done counts.
            SaveServiceHelper.save(groupCurMonthDyoList.toArray(new DynamicObject[0]));
        } else {
            // The three booleans show which of the month, day and year objects was null.
            logger.error(String.format("unknown exception sscCurXXXDyo is null[%s,%s,%s] and stop the processor sscId:" + sscId, sscCurMonthDyo == null, sscCurDayDyo == null, sscCurYearDyo == null));
        }
    }

    /**
     * 统计创建的任务数（历史表和任务表）
     */
    private void countTaskCreate(DynamicObject dyo, QFilter timeFilter) {
        // The caller's filter is applied unchanged to both task_taskhistory and task_task, and the
        // sum replaces taskcntall rather than adding to it.
        int taskCount = ORM.create().count("count#" + TASK_TASKHISTORY + "#create", TASK_TASKHISTORY, "id", timeFilter.toArray())
                + ORM.create().count("count#task_task#create", "task_task", "id", timeFilter.toArray());
        dyo.set("taskcntall", taskCount);
    }

    /**
     * 统计已完成任务数
     */
    private void countTaskDone(DynamicObject dyo, QFilter timeFilter) {
        // Unlike creation counts, only the history entity is counted, so the caller's filter
        // should include the completed-pool condition.
        int taskCount = ORM.create().count("count#" + TASK_TASKHISTORY + "#done", TASK_TASKHISTORY, "id", timeFilter.toArray());
        dyo.set("taskcntdone", taskCount);
    }

    /**
     * 统计各月和当年的质检任务数、不合格数及不合格率
     */
    private void countUnQuality(long sscId, DynamicObject sscCurYearDyo, List<DynamicObject> sscLastYearToNowMonthsDyo, Date startDate) {
        // 从起始月份开始的质检任务
        QFilter monthsFilter = new QFilter("qualitysamplelibrary", QCP.large_than, 0L)
                .and("sscid", QCP.equals, sscId)
                .and("completetime", QCP.large_equals, startDate);
        // Quality-check tasks are those with qualitysamplelibrary > 0 completed since startDate,
        // counted per yyyy-MM month and qualityresult pair.
        try (DataSet monthQualityDataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                TASK_TASKHISTORY, "id,completetime,qualityresult", monthsFilter.toArray(), null);
             DataSet formatDataSet = monthQualityDataSet.select(new String[]{"id", "TO_CHAR(completetime,'yyyy-MM') completetime", "qualityresult"});
             // 按月份和质检结果统计数量
             DataSet allDataSet = formatDataSet.groupBy(new String[]{"completetime", "qualityresult"}).count("id").finish()) {
            String curYear = DateHelper.getCurYear();
            Map<String, int[]> countMap = new HashMap<>(sscLastYearToNowMonthsDyo.size());
            while (allDataSet.hasNext()) {
                Row row = allDataSet.next();
                // 按月分类
                String queryDate = row.getString("completetime");
                // A blank month comes from a null completetime, and such rows cannot match any
                // dashboard month.
                if (StringUtils.isBlank(queryDate)) {
                    // 略过无完成日期的数据行
                    continue;
                }
                Integer count = row.getInteger("id");
                int[] ints = countMap.getOrDefault(queryDate, new int[2]);
                // An empty or non-numeric qualityresult maps to 2 and is ignored; 0 (unqualified)
                // goes to slot 0 and 1 (qualified) to slot 1. getOrDefault returns a fresh array
                // for a new month and putIfAbsent stores it, so a month's second row updates the
                // same array.
                int qualityResult = NumberUtils.toInt(row.getString("qualityresult"), 2);
                if (qualityResult == 0) {
                    // 不合格
                    ints[0] = count;
                }
                if (qualityResult == 1) {
                    // 合格
                    ints[1] = count;
                }
                countMap.putIfAbsent(queryDate, ints);
            }
            int yearQualityTaskCount = 0,yearUnQualityTaskCount = 0;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
            for (DynamicObject dyo : sscLastYearToNowMonthsDyo) {
                String queryDate = dateFormat.format(dyo.getDate("querydate"));
                // 某月不合格和合格的任务数量
                int[] ints = countMap.get(queryDate);
                if (ints != null) {
                    // qualitycnt is unqualified plus qualified. unqualityratio is written only
                    // when there is at least one failure, e.g. 3 of 40 gives 7.5; a month without
                    // failures keeps its stored ratio.
                    int monthUnQualityTaskCount = ints[0] + ints[1];
                    dyo.set("qualitycnt", monthUnQualityTaskCount);
                    dyo.set("unqualitycnt", ints[0]);
                    if(ints[0] > 0){
                        BigDecimal monthUnQualityRatio = new BigDecimal(ints[0]).multiply(new BigDecimal(100))
                                .divide(new BigDecimal( monthUnQualityTaskCount), 1, BigDecimal.ROUND_HALF_UP);
                        dyo.set("unqualityratio", monthUnQualityRatio.toString());
                    }
                }
                // 开始统计当年总数据
                if(queryDate.startsWith(curYear)) {
                    // Current-year month rows are read back after the update, so months absent
                    // from countMap add their stored counts to the yearly totals.
                    yearQualityTaskCount += dyo.getInt("qualitycnt");
                    yearUnQualityTaskCount += dyo.getInt("unqualitycnt");
                }
            }
            sscCurYearDyo.set("qualitycnt", yearQualityTaskCount);
            sscCurYearDyo.set("unqualitycnt", yearUnQualityTaskCount);
            // Yearly unqualityratio is unqualified * 100 / all quality tasks, e.g. 9 of 120 gives
            // 7.5; with no quality tasks the stored value is kept.
            if(yearQualityTaskCount > 0){
                BigDecimal yearUnQualityRatio = new BigDecimal(yearUnQualityTaskCount)
                        .multiply(new BigDecimal(100)).divide(new BigDecimal(yearQualityTaskCount), 1, BigDecimal.ROUND_HALF_UP);
                sscCurYearDyo.set("unqualityratio", yearUnQualityRatio.toString());
            }
        }
    }

    /**
     * 统计不合格所在质检点TOP5（点位统计，而不是任务）
     *
     * @param sscId            共享中心标识
     * @param curMonthRange    本月的时间范围
     * @param sscCurMonthDyo   共享中心的当月任务看板信息
     */
    private void notQualityPointTop5(long sscId, Date[] curMonthRange, DynamicObject sscCurMonthDyo) {
        // Quality-check tasks completed this month in the completed pool whose result is "0"
        // (unqualified).
        QFilter curMonthFilter = new QFilter("sscid", QCP.equals, sscId)
                .and("completetime", QCP.large_equals, curMonthRange[0])
                .and("completetime", QCP.less_than, curMonthRange[1])
                .and("qualitysamplelibrary", QCP.large_than, 0L)
                .and("pooltype", QCP.equals, TaskPoolTypeEnum.COMPLETE.getValue())
                .and("qualityresult", QCP.equals, "0");
        // Quality messages are limited to reviewmethod '1', messagetype '0' and isnewmessage 1,
        // then joined by task id and counted per point. A task with three flagged points therefore
        // adds one to each of three points, and only the top 5 points by count are kept.
        try (DataSet taskSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                TASK_TASKHISTORY, "id", curMonthFilter.toArray(), null);
             DataSet msgSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_qualitymessagerecord",
                     "task_qualitymessagerecord",
                     "point as pointid,qualitycheck as taskid, reviewmethod, entryentity.messagetype as messagetype, entryentity.isnewmessage as isnewmessage",
                     null, null)
                     // 过滤质检点的问题消息
                     .filter("reviewmethod = '1' and messagetype = '0' and isnewmessage = 1");
             // 最后来一起排TOP5，注：点位需要过滤null
             DataSet dataSet = taskSet
                     .join(msgSet).on("id", "taskid")
                     .select(new String[]{}, new String[]{"pointid"})
                     .finish().groupBy(new String[]{"pointid"})
                     .count("count").finish().orderBy(new String[]{"count desc"}).top(5);
        ) {
            List<RankModel> rank = new ArrayList<>();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("pointid");
                Integer count = row.getInteger("count");
                // Null point ids are dropped after top(5), so the list can hold fewer than five
                // entries even when more points exist.
                if(id != null){
                    rank.add(new RankModel(id, count));
                }
            }
            sscCurMonthDyo.set("notquality_point5", JSON.toJSONString(rank));
        }
    }

    /**
     * 统计质检不合格率最高的审核人TOP5
     *
     * @param sscId            共享中心标识
     * @param curMonthRange    本月的时间范围
     * @param sscCurMonthDyo   共享中心的当月任务看板信息
     */
    private void notQualityAuditor5(long sscId, Date[] curMonthRange, DynamicObject sscCurMonthDyo) {
        // t1 is a quality-check task of this center completed this month in pool 2, and t2 is the
        // task it sampled, reached through fsourcetaskid. Counts are grouped by t2's person and
        // t1's result, giving per auditor how many sampled tasks failed or passed.
        List<RankModel> rank = DB.query(DBRoute.of("ssc"), "SELECT t2.fpersonid as personid, t1.fqualityresult as qualityresult, count(t1.fqualityresult) as count\n" +
                "  FROM t_tk_taskhistory t1\n" +
                "  JOIN t_tk_taskhistory t2\n" +
                "    ON t1.fsourcetaskid = t2.fid and t1.fsscid = ?\n" +
                "   AND t1.fcompletetime >= ?\n" +
                "   AND t1.fcompletetime < ?\n" +
                "   AND t1.fqualitysamplelibraryid > 0\n" +
                "   AND t1.fpooltype = '2'\n" +
                " GROUP BY t2.fpersonid, t1.fqualityresult; ", new Object[]{sscId
                , curMonthRange[0]
                , curMonthRange[1]}, rs -> {
            List<RankModel> result = new ArrayList<>(5);

            Map<Long, int[]> persons = new HashMap<>();
            while (rs.next()) {
                long id = rs.getLong("personid");
                int count = rs.getInt("count");
                String qualityResult = rs.getString("qualityresult");
                // 不合格[0]和合格[1]
                int index = NumberUtils.toInt(qualityResult, 2);
                // Results other than 0 and 1, including non-numeric ones mapped to 2, are skipped;
                // slot 0 holds failures and slot 1 passes.
                if (index != 0
                        && index != 1)
                    // 只要合格和不合格的结果
                    continue;
                int[] cnts = persons.computeIfAbsent(id, k -> new int[2]);
                cnts[index] = count;
            }
            List<AbstractMap.SimpleEntry<Long, Double>> sortedList = persons.entrySet()
                    .stream()
                    .map(e -> {
                        // 不合格率 = 不合格/(合格+不合格)
                        int[] value = e.getValue();
                        int sum = value[0] + value[1];
                        if (sum == 0) {
                            // 当前没有任务
                            return new AbstractMap.SimpleEntry<>(e.getKey(), 0D);
                        }
                        // Failure rate = failed * 100 / (failed + passed); e.g. 2 of 8 gives 25.0.
                        // Ties between auditors keep HashMap iteration order, which is
                        // unspecified.
                        return new AbstractMap.SimpleEntry<>(e.getKey(), value[0] * 100D / sum);
                    })
                    .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                    .collect(Collectors.toList());
            int len = Math.min(5, sortedList.size());
            for (int i = 0; i < len; i++) {
                // Unlike the count-based rankings, the value passed to RankModel here is a string
                // formatted by d1.
                result.add(new RankModel(sortedList.get(i).getKey(), d1.format(sortedList.get(i).getValue())));
            }
            return result;
        });
        sscCurMonthDyo.set("notquality_auditor5", JSON.toJSONString(rank));
    }

    /**
     * 统计当月重扫描状态的任务数
     *
     * @param sscId          共享中心标识
     * @param curMonthRange  本月的时间范围
     * @param sscCurMonthDyo 当月任务看板信息
     */
    private void countCurrentMonthRescan(long sscId, Date[] curMonthRange, DynamicObject sscCurMonthDyo) {
        // Counts task_task rows created this month outside the sampling library whose state is
        // RESCAN; the count is not distinct and replaces rescancnt.
        String algoKey = "TaskHistoryDataProcessor#countCurrentMonthRescan";
        int count = 0;
        QFilter notCompleteFilter = new QFilter("sscid", QCP.equals, sscId)
                .and("taskcreatetime", QCP.large_equals, curMonthRange[0])
                .and("taskcreatetime", QCP.less_than, curMonthRange[1])
                .and("qualitysamplelibrary", QCP.equals, 0L)
                .and("state", QCP.equals, TaskStateEnum.RESCAN.getValue());
        try (DataSet rescanSet = QueryServiceHelper.queryDataSet(algoKey, "task_task", "id", notCompleteFilter.toArray(), null);
        ) {
            count += rescanSet.count("id", false);
        }
        sscCurMonthDyo.set("rescancnt", count);
    }

    /**
     * 统计当月自动流转不通过任务数
     *
     * @param sscId          共享中心标识
     * @param curMonthRange  本月的时间范围
     * @param sscCurMonthDyo 当月任务看板信息
     */
    private void countCurrentMonthAutoNotPass(long sscId, Date[] curMonthRange, DynamicObject sscCurMonthDyo) {
        // Tasks created this month with autoprocessresult "0". The history query also requires
        // pool type 2 through a second filter in the array, while the task_task query uses the
        // base filter alone.
        QFilter autoNotPassFilter = new QFilter("sscid", QCP.equals, sscId)
                .and("taskcreatetime", QCP.large_equals, curMonthRange[0])
                .and("taskcreatetime", QCP.less_than, curMonthRange[1])
                .and("qualitysamplelibrary", QCP.equals, 0L)
                .and("autoprocessresult", QCP.equals, "0");
        QFilter completeFilter = new QFilter("pooltype", QCP.equals, "2");
        String algoKey = "TaskHistoryDataProcessor#countCurrentMonthAutoNotPass";
        int count = 0;
        // 历史表中已完成的任务
        try (DataSet autoNotPassSet = QueryServiceHelper.queryDataSet(algoKey, TASK_TASKHISTORY, "autoprocessresult", new QFilter[]{autoNotPassFilter, completeFilter}, null);
        ) {
            // The rows are counted with distinct set to false, so every matching row adds one; the
            // two entity counts are summed into autounpasscnt.
            count += autoNotPassSet.count("autoprocessresult", false);
        }
        // 任务表中的任务
        try (DataSet autoNotPassSet = QueryServiceHelper.queryDataSet(algoKey, "task_task", "autoprocessresult", autoNotPassFilter.toArray(), null);
        ) {
            count += autoNotPassSet.count("autoprocessresult", false);
        }
        sscCurMonthDyo.set("autounpasscnt", count);
    }

    /**
     * 统计审核不通过的原因TOP5
     *
     * @param sscId          共享中心标识
     * @param curMonthRange  本月的时间范围
     * @param sscCurMonthDyo 共享中心的当月任务看板信息
     */
    private void notPassReasonTop5(long sscId, Date[] curMonthRange, DynamicObject sscCurMonthDyo) {
        // 当月已完成且审核未通过的任务
        QFilter curMonthFilter = new QFilter("sscid", QCP.equals, sscId)
                .and("completetime", QCP.large_equals, curMonthRange[0])
                .and("completetime", QCP.less_than, curMonthRange[1])
                .and("qualitysamplelibrary", QCP.equals, 0L)
                .and("pooltype", QCP.equals, TaskPoolTypeEnum.COMPLETE.getValue())
                .and("state", QCP.equals, TaskStateEnum.AUDIT_NOTPASSED.getValue());
        // Rejected tasks are joined to withdrawal-reason records by sourcetaskid = taskid and
        // counted per reason id (wid), keeping the top 5. A task with several reasons adds to each
        // of them, and one with none drops out of the inner join.
        try (
                DataSet unpassSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                        TASK_TASKHISTORY, "sourcetaskid", curMonthFilter.toArray(), null);
                DataSet unpassReasonSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#task_withdrawal_unpass",
                        "task_withdrawal_unpass", "withdrawal.id wid,taskid", null, null);
                DataSet unpassTopSet = unpassSet.join(unpassReasonSet, JoinType.INNER)
                        .on("sourcetaskid", "taskid").select(new String[]{"wid"})
                        .finish().groupBy(new String[]{"wid"})
                        .count("count").finish().orderBy(new String[]{"count desc"}).top(5);
        ) {
            List<RankModel>  list = new ArrayList<>(5);
            while (unpassTopSet.hasNext()){
                Row row = unpassTopSet.next();
                list.add(new RankModel(row.getLong("wid"), row.getInteger("count")));
            }
            sscCurMonthDyo.set("unpass_reason5", JSON.toJSONString(list));
        }
    }

    /**
     * 统计审核不通过率最高的单据类型TOP5
     *
     * @param sscId          共享中心标识
     * @param curMonthRange  本月的时间范围
     * @param sscCurMonthDyo 共享中心的当月任务看板信息
     */
    private void notPassBillTypeTop5(long sscId, Date[] curMonthRange, DynamicObject sscCurMonthDyo) {
        // 当月已完成的任务
        QFilter curMonthFilter = new QFilter("sscid", QCP.equals, sscId)
                .and("completetime", QCP.large_equals, curMonthRange[0])
                .and("completetime", QCP.less_than, curMonthRange[1])
                .and("qualitysamplelibrary", QCP.equals, 0L)
                .and("pooltype", QCP.equals, TaskPoolTypeEnum.COMPLETE.getValue());
        try (
                DataSet notPassBillT5 = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                        TASK_TASKHISTORY, "billtype,state", curMonthFilter.toArray(), null)
                        .groupBy(new String[]{"billtype", "state"})
                        .count("count").finish()
        ) {
            List<RankModel> rank = new ArrayList<>(5);
            Map<Long, int[]> map = new HashMap<>(5);
            while (notPassBillT5.hasNext()) {
                Row row = notPassBillT5.next();
                Long id = row.getLong("billtype");
                Integer count = row.getInteger("count");
                String state = row.getString("state");
                // 状态3对应[0]，状态4（审核未通过）对应[1]
                int index = NumberUtils.toInt(state, 5) - 3;
                // State 3 maps to slot 0 and state 4 (not passed) to slot 1; other states, and
                // non-numeric ones that default to 5 and give index 2, are skipped, as are rows
                // without a bill type.
                if (id != null && (index == 0 || index == 1)) {
                    int[] cnts = map.computeIfAbsent(id, k -> new int[2]);
                    cnts[index] = count;
                }
            }

            List<AbstractMap.SimpleEntry<Long, Double>> sortedList = map.entrySet()
                    .stream()
                    .map(e -> {
                        // 不通过率 = 不通过/(通过+不通过)
                        int[] value = e.getValue();
                        int sum = value[0] + value[1];
                        if (sum == 0) {
                            // 当前没有任务
                            return new AbstractMap.SimpleEntry<>(e.getKey(), 0D);
                        }
                        int notPass = value[1];
                        // Failure rate here uses slot 1, unlike the auditor ranking where slot 0
                        // holds failures; e.g. 1 rejected of 4 audited gives 25.0.
                        return new AbstractMap.SimpleEntry<>(e.getKey(), notPass * 100D / sum);
                    })
                    .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                    .collect(Collectors.toList());
            int len = Math.min(5, sortedList.size());
            for (int i = 0; i < len; i++) {
                rank.add(new RankModel(sortedList.get(i).getKey(), d1.format(sortedList.get(i).getValue())));
            }

            sscCurMonthDyo.set("unpass_billtype5", JSON.toJSONString(rank));
        }
    }

    /**
     * 统计审核不通过率最高的来源组织TOP5
     *
     * @param sscId          共享中心标识
     * @param curMonthRange  本月的时间范围
     * @param sscCurMonthDyo 共享中心的当月任务看板信息
     */
    private void notPassOrgTop5(long sscId, Date[] curMonthRange, DynamicObject sscCurMonthDyo) {
        // 当月已完成的任务
        QFilter curMonthFilter = new QFilter("sscid", QCP.equals, sscId)
                .and("completetime", QCP.large_equals, curMonthRange[0])
                .and("completetime", QCP.less_than, curMonthRange[1])
                .and("qualitysamplelibrary", QCP.equals, 0L)
                .and("pooltype", QCP.equals, TaskPoolTypeEnum.COMPLETE.getValue());
        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet("TaskHistoryDataProcessor#" + TASK_TASKHISTORY,
                        TASK_TASKHISTORY, "orgid,state", curMonthFilter.toArray(), null)
                        .groupBy(new String[]{"orgid", "state"})
                        .count("count").finish()
        ) {
            List<RankModel> rank = new ArrayList<>(5);
            Map<Long, int[]> map = new HashMap<>(5);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("orgid");
                Integer count = row.getInteger("count");
                String state = row.getString("state");
                // 状态3对应[0]，状态4（审核未通过）对应[1]
                int index = NumberUtils.toInt(state, 5) - 3;
                // Same 3/4 slot mapping as the bill-type ranking, keyed by orgid; rows without an
                // org or in other states are skipped.
                if (id != null && (index == 0 || index == 1)) {
                    int[] cnts = map.computeIfAbsent(id, k -> new int[2]);
                    cnts[index] = count;
                }
            }

            List<AbstractMap.SimpleEntry<Long, Double>> sortedList = map.entrySet()
                    .stream()
                    .map(e -> {
                        // 不通过率 = 不通过/(通过+不通过)
                        int[] value = e.getValue();
                        int sum = value[0] + value[1];
                        if (sum == 0) {
                            // 当前没有任务
                            return new AbstractMap.SimpleEntry<>(e.getKey(), 0D);
                        }
                        int notPass = value[1];
                        // Rejection rate per source org = state-4 count * 100 / (state 3 + state
                        // 4); e.g. 3 of 12 gives 25.0, formatted through d1 as "25.0".
                        return new AbstractMap.SimpleEntry<>(e.getKey(), notPass * 100D / sum);
                    })
                    .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                    .collect(Collectors.toList());
            int len = Math.min(5, sortedList.size());
            for (int i = 0; i < len; i++) {
                rank.add(new RankModel(sortedList.get(i).getKey(), d1.format(sortedList.get(i).getValue())));
            }

            sscCurMonthDyo.set("unpass_org5", JSON.toJSONString(rank));
        }
    }
}
